/*
 * Carries the version reply parsed by StmUpdate, where Resault 0 means success.
 */
package com.lanmerel.cloud.obd.three.gson.bean;

public class StmUpdateBean {

	public String STMSersion;
	public int Resault;
}
