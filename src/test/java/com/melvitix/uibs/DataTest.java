/*
 * Tests data wiring against the shared test context: a command-line password rewriter, layered
 * property loading with field decryption, message lookup, database-backed caches, the layered rule
 * cache and rule accessor, product sets built from rules, and statements chosen by database type.
 * Beans come from TestSupport, and db changes table rows directly behind the caches. The cache
 * test leaves its updates and deletions in place.
 */
package com.melvitix.uibs;

import static com.melvitix.uibs.TestSupport.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitix.ibs.IbsUser;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.security.DecryptModule;
import com.melvitix.uibs.rule.BankSysRule;
import com.melvitix.uibs.rule.CachedBankRuleAttribute;
import com.melvitix.uibs.rule.ICachedBankRuleAttribute;
import com.melvitix.uibs.rule.IRuleAccessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.orm.ibatis.SqlMapClientOperations;

/** Settings and messages, caches, the rule accessor, product sets and statements by database type. */
public class DataTest {
	/**
	 * Writes straight to the tables the caches read, so a test can show that a change stays
	 * invisible until refresh.
	 */
	private final JdbcTemplate db = new JdbcTemplate((DataSource) TestSupport.bean("dataSource"));

	@Test
	public void setDBPasswordRewritesThePasswordLine() throws Exception {
		File file = File.createTempFile("uibs", ".properties");
		// The password line sits between two others so the test can check that the lines around it
		// survive the rewrite.
		Files.write(file.toPath(), "a=1\nibsdbDataSource.password=old\nb=2\n".getBytes(StandardCharsets.UTF_8));
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The tool reports both its success and its usage line on System.err. The finally block
		// puts the real stream back even if main throws.
		System.setErr(new PrintStream(out, true));
		try {
			SetDBPassword.main(new String[] { file.getPath(), "secret" });
			// A call with only a file name prints the usage line instead of rewriting, which gives
			// the second expected output line.
			SetDBPassword.main(new String[] { file.getPath() });
		} finally {
			System.setErr(err);
		}
		// Carriage returns are stripped so the check holds whatever line separator the platform
		// writes.
		assertEquals("OK!\ncom.melvitix.uibs.SetDBPassword filename password\n", out.toString().replace("\r", ""));
		String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
		assertEquals("a=1", lines[0]);
		// The plain value is replaced by 256 lowercase hex digits, that is 128 bytes.
		assertTrue(lines[1], lines[1].matches("ibsdbDataSource.password=[0-9a-f]{256}"));
		assertEquals("b=2", lines[2]);
		file.delete();
	}

	@Test
	public void localSettingsOverrideCommonOnesAndListedOnesAreDecrypted() throws Exception {
		HierarchicalPropertyPlaceholderConfigurer configurer = new HierarchicalPropertyPlaceholderConfigurer();
		SimpleResourceLocationResolver resolver = new SimpleResourceLocationResolver();
		// The third common source does not exist. It is tolerated only while
		// ignoreResourceNotFound is true.
		resolver.setLocations(new Resource[] { new ClassPathResource("settings/common.properties"),
				new ClassPathResource("settings/common.xml"), new ClassPathResource("settings/missing.properties") });
		configurer.setCommonResourceLocationResolver(resolver);
		configurer.setLocation(new ClassPathResource("settings/local.properties"));
		configurer.setFileEncoding("UTF-8");
		configurer.setIgnoreResourceNotFound(true);
		// Only fields listed here go through the decrypt module. The stub returns the field name,
		// a colon and the upper-cased cipher text, so secret comes back as secret:CIPHER.
		configurer.setDecryptFieldNames("secret");
		configurer.setDecryptModule(new DecryptModule() {
			public String decrypt(String fieldName, String cipherText) {
				return fieldName + ":" + cipherText.toUpperCase();
			}
		});
		Properties settings = configurer.mergeProperties();
		assertEquals("common", settings.getProperty("shared"));
		assertEquals("local", settings.getProperty("local.only"));
		// Checks that the UTF-8 file encoding is honoured for a non-ASCII value.
		assertEquals("中文", settings.getProperty("name"));
		assertEquals("xml", settings.getProperty("fromXml"));
		assertEquals("secret:CIPHER", settings.getProperty("secret"));

		// Once missing resources are no longer ignored, the absent common file makes
		// mergeProperties throw IOException.
		configurer.setIgnoreResourceNotFound(false);
		try {
			configurer.mergeProperties();
			fail();
		} catch (java.io.IOException e) {
			// the missing common file
		}
		// the shipped configuration: local and common settings in place
		assertEquals("jdbc:h2:mem:uibs;DB_CLOSE_DELAY=-1", ((SimpleDriverDataSource) TestSupport.bean("dataSource")).getUrl());
	}

	@Test
	public void theDefaultDecryptModuleCannotDecryptWithItsPlaceholderKey() throws Exception {
		try {
			// Decryption with the default module fails here. The exception carries
			// fail_to_decrypt_pin and the field name as its first argument.
			new DefaltDecryptModule().decrypt("ibsdbDataSource.password", "00ff");
			fail();
		} catch (PeRuntimeException e) {
			assertEquals("fail_to_decrypt_pin", e.getMessageKey());
			assertEquals("ibsdbDataSource.password", e.getArgs()[0]);
		}
	}

	@Test
	public void baseMessagesComeBeforeCustomOnes() {
		assertEquals("Wrong password", TestSupport.context().getMessage("uibs.invalid_password", null, Locale.CHINA));
		assertEquals("First Bank", TestSupport.context().getMessage("01000.logo", null, Locale.CHINA));
	}

	@Test
	public void cachesShowChangedAndDroppedRowsAfterARefresh() {
		CachedBankPool banks = (CachedBankPool) TestSupport.bean("cachedBankPool");
		// The new row is not seen until refresh, because getResource reads the cache filled
		// earlier.
		db.update("INSERT INTO BANK VALUES (3, '03000', 'Third Bank')");
		assertNull(banks.getResource("03000"));
		banks.refresh();
		assertEquals(Integer.valueOf(3), banks.getResource("03000").getBankSeq());
		// A refresh also drops deleted rows, not only adds new ones.
		db.update("DELETE FROM BANK WHERE BANKSEQ = 3");
		banks.refresh();
		assertNull(banks.getResource("03000"));

		CachedBankAcTypeAttribute acTypes = (CachedBankAcTypeAttribute) TestSupport.bean("cachedBankAcTypeAttribute");
		// After refresh the attribute cache shows changed values, and it returns null for an
		// account type whose rows were all deleted.
		db.update("UPDATE BANKACTYPEATTR SET ATTRVALUE = 'N' WHERE BANKACTYPE = 'CUR01' AND ATTRNAME = 'PayCodeEnabled'");
		db.update("DELETE FROM BANKACTYPEATTR WHERE BANKACTYPE = 'CRD01'");
		acTypes.refresh();
		assertEquals("N", acTypes.getResource("CUR01").get("PayCodeEnabled"));
		assertNull(acTypes.getResource("CRD01"));

		Trs2ProductMapping products = (Trs2ProductMapping) TestSupport.bean("trs2ProductMapping");
		// A product mapping refresh picks up the remapped transaction code and forgets the deleted
		// one.
		db.update("UPDATE PRODUCTTRS SET PRODUCTID = 'Payment' WHERE TRANSCODE = 'transferConfirm'");
		db.update("DELETE FROM PRODUCTTRS WHERE TRANSCODE = 'payBill'");
		products.refresh();
		assertEquals("Payment", products.getProductIdByTrsCode("transferConfirm"));
		assertNull(products.getProduct("payBill"));
	}

	/**
	 * Null-safe, so a missing rule compares as null instead of throwing.
	 */
	private static String def(BankSysRule rule) {
		return rule == null ? null : rule.getRuleDef();
	}

	@Test
	public void ruleCacheLayersUserCifDeptChainBranchBankAndSys() throws Exception {
		ICachedBankRuleAttribute rules = (ICachedBankRuleAttribute) TestSupport.bean("cachedBankRuleAttribute");
		IbsUser alice = TestSupport.login("01000", "alice", "pass1");
		// Each lookup returns the most specific level that defines the rule. alice gets her own,
		// her cif's and her department's rules, and level.Note from a department found up her
		// department chain. bob falls back to his branch, dave to his bank, and carol in bank
		// 02000 to the system rule.
		assertEquals("alice", def(rules.getResourceWithNull(alice, "TrsDef", "level.User")));
		assertEquals("cif1001", def(rules.getResourceWithNull(alice, "TrsDef", "level.Cif")));
		assertEquals("dept102", def(rules.getResourceWithNull(alice, "TrsDef", "level.Own")));
		assertEquals("dept101", def(rules.getResourceWithNull(alice, "TrsDef", "level.Note")));
		assertEquals("branch11", def(rules.getResourceWithNull(TestSupport.login("01000", "bob", "pass2"), "TrsDef", "level.Note")));
		assertEquals("bank1", def(rules.getResourceWithNull(TestSupport.login("01000", "dave", "pass4"), "TrsDef", "level.Note")));
		assertEquals("sys", def(rules.getResourceWithNull(TestSupport.login("02000", "carol", "pass3"), "TrsDef", "level.Note")));
		// Unlike getResourceWithNull, getResource throws Sys_Rule_Not_Set when no level defines
		// the rule.
		assertFails("Sys_Rule_Not_Set", () -> rules.getResource(alice, "TrsDef", "level.None"));

		// The whole-type map holds, for each rule id, the most specific definition found for the
		// user.
		Map merged = rules.getResource(alice, "TrsDef");
		assertEquals("dept101", def((BankSysRule) merged.get("level.Note")));
		assertEquals("alice", def((BankSysRule) merged.get("level.User")));
		assertEquals("C", def((BankSysRule) rules.getResource("2", "TrsDef").get("login.DefaultLoginType")));
		// The namespace view keys entries as type plus suffix, so level.Note under TrsDef is
		// stored as TrsDef_Note.
		Map namespace = rules.getResourceByNamespace(alice, "TrsDef", "level");
		assertEquals("dept101", def((BankSysRule) namespace.get("TrsDef_Note")));
		assertEquals("alice", def((BankSysRule) namespace.get("TrsDef_User")));
		assertEquals("bank1", def((BankSysRule) rules.getResourceByNamespace("1", "TrsDef", "level").get("TrsDef_Note")));
		// A set rule's cached bean is the parsed set of values, here P and C for bank 1.
		assertEquals(new HashSet(Arrays.asList(new String[] { "P", "C" })),
				rules.getSetRule("1", "TrsDef", "login.LoginType").getCachedRuleBean());

		// version 2 has no branch level
		CachedBankRuleAttribute version2 = new CachedBankRuleAttribute();
		version2.setSqlMap((SqlMapClientOperations) TestSupport.bean("sqlMap"));
		version2.setModuleId("IBS");
		version2.setVersion(2);
		version2.setUsingDeptRule(true);
		version2.afterPropertiesSet();
		version2.refresh();
		assertEquals("dept101", def(version2.getResourceWithNull(alice, "TrsDef", "level.Note")));
		assertEquals("bank1", def(version2.getResourceWithNull(TestSupport.login("01000", "bob", "pass2"), "TrsDef", "level.Note")));
		assertFails("unsupported_method", () -> version2.getBranchRuleWithNull("11", "TrsDef", "level.Note"));
	}

	@Test
	public void ruleAccessorSearchesTheParentsOnlyWhenAsked() {
		IRuleAccessor rules = (IRuleAccessor) TestSupport.bean("ruleAccessor");
		// The boolean chooses whether parent levels are searched. Bank 2 and branch 21 have no
		// level.Note of their own, so only the searching calls reach the system rule. Department
		// 102 owns only level.Own, so its level.Note appears only through the search.
		assertEquals("sys", def(rules.getSysRule("P", "TrsDef", "level.Note")));
		assertEquals("bank1", def(rules.getBankRule("1", "P", "TrsDef", "level.Note", false)));
		assertNull(rules.getBankRule("2", "P", "TrsDef", "level.Note", false));
		assertEquals("sys", def(rules.getBankRule("2", "P", "TrsDef", "level.Note", true)));
		assertEquals("branch11", def(rules.getBranchRule("11", "P", "TrsDef", "level.Note", true)));
		assertEquals("sys", def(rules.getBranchRule("21", "P", "TrsDef", "level.Note", true)));
		assertEquals("dept101", def(rules.getDeptRule("102", "P", "TrsDef", "level.Note", true)));
		assertNull(rules.getDeptRule("102", "P", "TrsDef", "level.Note", false));
		assertEquals("dept102", def(rules.getDeptRule("102", "P", "TrsDef", "level.Own", false)));

		// With parents searched, a department's list has one entry per system rule, in the same
		// order. So the index of level.Note in the system list picks the matching entry in the
		// other lists.
		List sysList = rules.getSysRule("P", "TrsDef");
		List deptList = rules.getDeptRule("102", "P", "TrsDef", true);
		assertEquals(sysList.size(), deptList.size());
		int note = ruleIds(sysList).indexOf("level.Note");
		assertEquals("dept101", def((BankSysRule) deptList.get(note)));
		assertEquals("branch11", def((BankSysRule) rules.getBranchRule("11", "P", "TrsDef", true).get(note)));
		// Without the parent search, only rules defined at that level itself are returned.
		assertEquals(Arrays.asList(new String[] { "level.Own" }), ruleIds(rules.getDeptRule("102", "P", "TrsDef", false)));
		assertEquals(Arrays.asList(new String[] { "level.Note" }), ruleIds(rules.getBankRule("1", "P", "TrsDef", false)));
	}

	/**
	 * Keeps list order, so whole id lists can be compared with List equality.
	 */
	private static List ruleIds(List rules) {
		String[] ids = new String[rules.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((BankSysRule) rules.get(i)).getRuleId();
		}
		return Arrays.asList(ids);
	}

	@Test
	public void productSetsFromTheBanksMappingRules() {
		ICachedBankRuleAttribute rules = (ICachedBankRuleAttribute) TestSupport.bean("cachedBankRuleAttribute");
		// The bank's ProductSets rule names the sets, and its ProductSetMapping rules assign
		// products to them. A product with no mapping gives null.
		ProductSets sets = new ProductSets(rules.getResource("1", "TrsDef", "ProductSets").getRuleDef(),
				rules.getResource("1", "ProductSetMapping"));
		assertEquals(new HashSet(Arrays.asList(new String[] { "Transfers", "Queries" })), sets.getProductSets());
		assertEquals("Transfers", sets.getProductSetByProductId("Payment"));
		assertEquals("Queries", sets.getProductSetByProductId("AcQuery"));
		assertNull(sets.getProductSetByProductId("Other"));
	}

	@Test
	public void statementsWithAParameterTakeTheDatabaseSuffix() {
		SqlMapClientOperations sqlMap = (SqlMapClientOperations) TestSupport.bean("specifiedDbTypeSqlMap");
		// The statement with a parameter resolves to the variant for the configured database type
		// and still returns user 1's stored password. rule.loadBank returns both seeded banks.
		assertEquals("pass1", sqlMap.queryForObject("user.loadPassword", Integer.valueOf(1)));
		assertEquals(2, sqlMap.queryForList("rule.loadBank").size());
	}
}
