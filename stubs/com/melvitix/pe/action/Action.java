/* Stand-in for the web platform's action marker. */
package com.melvitix.pe.action;

public interface Action {
}
