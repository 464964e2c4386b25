/*
 * Holds one benefactor's contact number, name, email and relation through plain getters and
 * setters that do no checking.
 */
package com.solnenor.bean;

/** One benefactor's details. */
public class BenefactorRowItem {
	/**
	 * Every field is null until its setter runs.
	 */
	private String benContactNo, benName, benEmail, benRelation;

	public String getBenContactNo() { return benContactNo; }
	public void setBenContactNo(String benContactNo) { this.benContactNo = benContactNo; }
	public String getBenName() { return benName; }
	public void setBenName(String benName) { this.benName = benName; }
	public String getBenEmail() { return benEmail; }
	public void setBenEmail(String benEmail) { this.benEmail = benEmail; }
	public String getBenRelation() { return benRelation; }
	public void setBenRelation(String benRelation) { this.benRelation = benRelation; }
}
