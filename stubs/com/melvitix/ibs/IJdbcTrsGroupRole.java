/* Stand-in for the base banking product's transaction to product lookup. */
package com.melvitix.ibs;

public interface IJdbcTrsGroupRole {
	/** null when the transaction belongs to no product. */
	String getProductIdByTrsCode(String trsCode);
}
