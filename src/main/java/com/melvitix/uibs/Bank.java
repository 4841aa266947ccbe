/*
 * Holds one bank row, with its sequence number, bank id and display name, set and read through
 * plain getters and setters.
 */
package com.melvitix.uibs;

/**
 * 银行.
 * 由rule.loadBank加载, 以bankId为键缓存.
 */
public class Bank {

	private Integer bankSeq;

	private String bankId;

	private String bankName;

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

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
}
