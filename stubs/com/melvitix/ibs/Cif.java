/* Stand-in for the base banking product's customer (cif): where it belongs and its own rules. */
package com.melvitix.ibs;

import java.io.Serializable;
import java.util.Map;

public class Cif implements Serializable {
	private Integer cifSeq;
	private String cifNo;
	private Integer bankSeq;
	private String bankId;
	private Integer branchSeq;
	private Integer deptSeq;
	private Map cifRules;

	public Integer getCifSeq() {
		return cifSeq;
	}

	public void setCifSeq(Integer cifSeq) {
		this.cifSeq = cifSeq;
	}

	public String getCifNo() {
		return cifNo;
	}

	public void setCifNo(String cifNo) {
		this.cifNo = cifNo;
	}

	public Integer getBankSeq() {
		return bankSeq;
	}

	public void setBankSeq(Integer bankSeq) {
		this.bankSeq = bankSeq;
	}

	public String getBankId() {
		return bankId;
	}

	public void setBankId(String bankId) {
		this.bankId = bankId;
	}

	public Integer getBranchSeq() {
		return branchSeq;
	}

	public void setBranchSeq(Integer branchSeq) {
		this.branchSeq = branchSeq;
	}

	public Integer getDeptSeq() {
		return deptSeq;
	}

	public void setDeptSeq(Integer deptSeq) {
		this.deptSeq = deptSeq;
	}

	public Map getCifRules() {
		return cifRules;
	}

	public void setCifRules(Map cifRules) {
		this.cifRules = cifRules;
	}
}
