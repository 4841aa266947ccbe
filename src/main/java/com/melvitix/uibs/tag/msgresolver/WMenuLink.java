/*
 * Builds an HTML link from the current page back to its parent menu, using the per-user menu rules
 * from cachedBankRuleAttribute. When the current transaction id equals input, getMessage finds the
 * tree node that lists the request's ParentName among its children. Otherwise resolveMenu walks
 * the tree from waproot to find where the current transaction's product sits. Either way the link
 * points to input.do with a ParentName query and extra as its text, and null means no parent was
 * found.
 */
package com.melvitix.uibs.tag.msgresolver;

import com.melvitix.ibs.IJdbcTrsGroupRole;
import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.channel.http.tag.MsgResolver;
import com.melvitix.pe.core.Context;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WMenuLink implements MsgResolver{

	/**
	 * Supplies the per-user MenuTreeDef map (node name to comma-separated child names) and the
	 * Menu map.
	 */
	private ICachedBankRuleAttribute cachedBankRuleAttribute;

	/**
	 * Turns transaction codes into product ids, both for the current transaction and for each menu
	 * leaf.
	 */
	private IJdbcTrsGroupRole rolePool;

	private Log log = LogFactory.getLog(getClass());
	
	
	public String getMessage(Context context, Object input, Object extra) {
		IbsUser user = (IbsUser) context.getUser();
		Map treeMap = cachedBankRuleAttribute.getResource(user, "MenuTreeDef");
		
		String action = context.getTransactionId();
		if(action.equals(input)){
			String parentName = context.getString("ParentName");
			if(parentName.equals("waproot")){
				return null;
			}
			// The first node whose definition lists parentName wins, in the map's own iteration
			// order. With input "menu", ParentName=transfer and a node acct defined as
			// "query,transfer", the result is <a href="menu.do?ParentName=acct"> followed by extra
			// and </a>.
			Iterator it = treeMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry entry = (Map.Entry)it.next();
				BankSysRule childsRule=(BankSysRule)entry.getValue();
				String ruleDef = childsRule.getRuleDef().trim();
				
				if (ruleDef.length() > 0) {
					String[] subMenu = ruleDef.split(",");
					for(int i = 0; i < subMenu.length; i ++){
						if(subMenu[i].equals(parentName)){
							String prevParentName = (String)entry.getKey();
							StringBuffer sb = new StringBuffer("<a href=\"").append(input).append(".do?ParentName=")
									.append(prevParentName).append("\">");
							sb.append(extra).append("</a>");
							return sb.toString();
						}
					}
				}
			}
			return null;
		} else {
			// Otherwise map each leaf's product id to its path from "waproot" and link to the
			// second-last path element. Path waproot.acct.query gives ParentName=acct; a
			// one-element path, or a product outside the tree, gives no link.
			Map menuMap = cachedBankRuleAttribute.getResource(user, "Menu");
			Map actionMap = new HashMap();
			resolveMenu(null,"waproot",treeMap,menuMap,actionMap);           
			String productId = rolePool.getProductIdByTrsCode(action);
			List menus = (List) actionMap.get(productId);
			if(menus==null || menus.size()<=1) return null;

			StringBuffer sb = new StringBuffer("<a href=\"").append(input).append(".do?ParentName=")
				.append(menus.get(menus.size()-2)).append("\">");
			sb.append(extra).append("</a>");
			return sb.toString();
		}
	}

	
	public void setCachedBankRuleAttribute(
			ICachedBankRuleAttribute cachedBankRuleAttribute) {
		this.cachedBankRuleAttribute = cachedBankRuleAttribute;
	}

	public boolean isConvert() {
		return false;
	}
	
    /**
     * Depth-first walk that extends the dotted path by one name per level. Names in the tree map
     * are inner nodes whose children are visited in definition order, and names found only in the
     * menu map are leaves recorded in actionMap. A name missing from the menu map is logged and
     * its whole subtree is skipped. A later leaf with the same product id replaces the earlier
     * path.
     */
    private void resolveMenu(String path, String name,Map treeMap,Map menuMap,Map actionMap){    	
    	if(path==null){
    		path = name;
    	}else{
    		path = path+"."+name;
    	}
    	BankSysRule menuRule=(BankSysRule)menuMap.get(name);
    	if(menuRule!=null){
    		String[]defs=menuRule.getRuleDef().split(",");
    		BankSysRule treeMenuRule=(BankSysRule)treeMap.get(name);
    		if(treeMenuRule==null){
    			// Requires a second field containing '.'; "abc.def" yields transaction code "abc".
    			// A leaf without the second field is skipped.
    			if(defs.length<2){
    				log.warn("pls_config_menu_action: "+name);
    				return;
    			}
    			String trsCode=defs[1];
    			trsCode=trsCode.substring(0,trsCode.lastIndexOf('.'));
    			String productId=rolePool.getProductIdByTrsCode(trsCode);
    			actionMap.put(productId,Arrays.asList(path.split("\\.")));
    		}else{
    	    	String ruleDef = treeMenuRule.getRuleDef().trim();
    			if (ruleDef.length() > 0){
       				String[] subMenu = ruleDef.split(",");
       				for(int i = 0; i < subMenu.length; i ++){
    					resolveMenu(path,subMenu[i], treeMap, menuMap,actionMap);
    				}
    			}
    		}
    	}else{
    		log.warn("pls_config_menu_in_rule: "+name);
    	}
    }



	public void setRolePool(IJdbcTrsGroupRole rolePool) {
		this.rolePool = rolePool;
	}

}
