/*
 * Holds one account's registration fields as plain string properties. The setters store values as
 * given, with no validation.
 */
package com.solnenor.bean;

/** The account's registration details. */
public class RegistraionRowItem {
	/**
	 * All fields are strings, including gender and state, and each is null until set. The password
	 * is kept as plain text in pass.
	 */
	private String regId, originalName, aliasName, city, contactNo, pass, gender, state, iMEI;

	public String getRegId() { return regId; }
	public void setRegId(String regId) { this.regId = regId; }
	public String getOriginalName() { return originalName; }
	public void setOriginalName(String originalName) { this.originalName = originalName; }
	public String getAliasName() { return aliasName; }
	public void setAliasName(String aliasName) { this.aliasName = aliasName; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; }
	public String getContactNo() { return contactNo; }
	public void setContactNo(String contactNo) { this.contactNo = contactNo; }
	public String getPass() { return pass; }
	public void setPass(String pass) { this.pass = pass; }
	public String getGender() { return gender; }
	public void setGender(String gender) { this.gender = gender; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	/**
	 * The getter and setter keep the field's lowercase-i spelling, getiMEI and setiMEI.
	 */
	public String getiMEI() { return iMEI; }
	public void setiMEI(String iMEI) { this.iMEI = iMEI; }
}
