/*
 * Builds a reverse lookup from product id to product set id. A comma-separated definition names
 * the product sets. For each of those sets that has an entry in the mapping rules, the entry's
 * comma-separated rule definition lists its products.
 */
package com.melvitix.uibs;

import com.melvitix.uibs.rule.BankSysRule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 将各个不同的ProdId对照转换为所属的产品集合
 */
public class ProductSets {
	private Set productSets = new HashSet();
	
	private Map product2ProductSetsMapping;
	

	/**
	 * Entries whose key is not a listed set are ignored. A product listed under two sets maps to
	 * whichever is processed last, which follows the map's iteration order. Example: ruleDef A,B
	 * with mapping A to p1,p2 gives p1 to A and p2 to A. Only the whole rule definition is
	 * trimmed, so spaces after inner commas stay in the ids.
	 */
	public ProductSets(String ruleDef, Map mappingRules) {
		String[] productSetDef = ruleDef.split(",");
		for (int i = 0; i < productSetDef.length; i++) {
			productSets.add(productSetDef[i]);
		}
		product2ProductSetsMapping = new HashMap();

		Iterator it = mappingRules.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String productSetId = (String) entry.getKey();
			if (productSets.contains(productSetId)) {
				BankSysRule mappingRule = (BankSysRule) entry.getValue();
				String[] productsDef = mappingRule.getRuleDef().trim().split(
						",");
				for (int i = 0; i < productsDef.length; i++) {
					product2ProductSetsMapping.put(productsDef[i], productSetId);
				}
			}
		}
	}

	public Set getProductSets() {
		return productSets;
	}

	/**
	 * Returns null for a product id that no set lists.
	 */
	public String getProductSetByProductId(String productId){
		return (String)product2ProductSetsMapping.get(productId);
	}

}
