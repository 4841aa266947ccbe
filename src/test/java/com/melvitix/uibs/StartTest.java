/*
 * Checks that starting the shared context fills the bank pool, the account type attributes, the
 * product mapping and the rule cache at system, bank, branch and department levels. Lookups go
 * straight to the beans with no refresh, so the values must already be there after startup. The
 * last check only requires more than 60 bean definitions.
 */
package com.melvitix.uibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvitix.uibs.rule.ICachedBankRuleAttribute;

import org.junit.Test;

public class StartTest {

	@Test
	public void startFillsEveryCacheFromTheSeed() {
		assertEquals(Integer.valueOf(1), ((ICachedBankPool) TestSupport.bean("cachedBankPool")).getResource("01000").getBankSeq());
		assertEquals("CA", ((ICachedBankAcTypeAttribute) TestSupport.bean("cachedBankAcTypeAttribute")).getResource("CUR01").get("AcType"));
		assertEquals("Transfer", ((Trs2ProductMapping) TestSupport.bean("trs2ProductMapping")).getProductIdByTrsCode("transfer"));
		ICachedBankRuleAttribute rules = (ICachedBankRuleAttribute) TestSupport.bean("cachedBankRuleAttribute");
		assertEquals("P", rules.getSysResource("TrsDef", "login.DefaultLoginType").getRuleDef());
		assertEquals("C", rules.getResource("2", "TrsDef", "login.DefaultLoginType").getRuleDef());
		assertEquals("branch11", rules.getBranchRuleWithNull("11", "TrsDef", "level.Note").getRuleDef());
		assertEquals("dept102", rules.getDeptRuleWithNull("102", "TrsDef", "level.Own").getRuleDef());
		assertTrue(TestSupport.context().getBeanDefinitionCount() > 60);
	}
}
