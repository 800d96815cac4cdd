/*
 * Plain holder of a UDP target address, port and flag byte.
 */
package com.lanmerel.cloud.obd.two.modelmanager;

public class YhUdpPacket
{
	public String ip = "";
	public int port = 0;
	public byte flag = (byte) 0xd0;
}
