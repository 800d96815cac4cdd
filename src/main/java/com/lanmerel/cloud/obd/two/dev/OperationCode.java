/*
 * Holds the device protocol's command codes as constants. The short ones are cast, so values at or
 * above 0x8000 become negative; e.g. (short) 0xC09B is -16229 and equals an int read of the same
 * field only after masking with 0xFFFF.
 */
package com.lanmerel.cloud.obd.two.dev;

/**
 * @说明: 本类是于协议的对应类
 */
public class OperationCode {
	public static final short AckFlag = (short) 0x4000;
	public static final short CMD_Quit = (short) 0x1101;
	public static final short CMD_Over = (short) 0x1201;
	public static final short CMD_NetTest = (short) 0x1301;

	public static final short CMD_DevVersion = (short) 0xC09B;

	// -----------------硬件写入命令
	public static final int CMD_2107 = 0x2107;
	public static final int CMD_2108 = 0x2108;
	// 文件传输
	public static final int CMD_2201 = 0x2201; // 同下载文件请求
	public static final int CMD_2202 = 0x2202;
	// 从设备向服务器上传文件
	public static final int CMD_2203 = 0x2203; // 文件传输上传请求

	public static final short CMD_HardwareError = (short) 0x007F; // 此指令的意义是通知上位机，此设备出现了硬件性的错误
}
