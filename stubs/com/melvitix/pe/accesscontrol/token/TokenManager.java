/* Stand-in for the web platform's token manager: issues a token and verifies the answer to it (1 means valid). */
package com.melvitix.pe.accesscontrol.token;

import com.melvitix.pe.core.Context;

public interface TokenManager {
	Token createToken(Context context);

	int verifyToken(Context context);
}
