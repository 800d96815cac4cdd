/*
 * Message identifier constants grouped by subsystem in inner classes. Groups built on a hex mask
 * add small offsets to it, placing each group in its own numeric band (Net values start from
 * 0x04000000 and Work from 0x08000000), while Down, Web, WorkError and Login reuse framework
 * resource IDs as their values. Because the fields are compile-time constants they can be read as
 * LocalProtocol.Net.NET_SEND_TO_B without any instance.
 */
package com.common;

public class LocalProtocol {
	public class Down
	{
		/**
		 * Values come from the platform resource table rather than a mask, so their numbers are
		 * fixed by the framework, not by this class.
		 */
		public final static int DOWN_MASK=android.R.id.background;
		public final static  int DOWN_DONE=android.R.id.checkbox;
		public final static int DOWN_FALSE=android.R.id.content;
	}
	
	public class Net
	{
		/**
		 * Each value is the mask plus an offset, so NET_SEND_TO_B is 0x04000003; offsets are not
		 * in declaration order, so a new entry needs a check against every existing offset.
		 */
		public static final int NET_MASK=0x04000000;
		public static final int NET_SEND_TO_B=NET_MASK+3;//发送数据到设备
		public static final int NET_SEND_TO_B_BYIP=NET_MASK+4;//根据IP发送到设备
		public static final int NET_SEND_TO_H=NET_MASK+2;//发送数据到服务器
		public static final int NET_SEND_TO_H_HEARTBEAT=NET_MASK+5;//发送心跳数据到服务器
		public static final int NET_SEND_TO_UDP_H=NET_MASK+6;//发送数据到UDP服务器
		public static final int NET_SEND_TO_UDP_H_RESEND=NET_MASK+9;//发送数据包重发
		public static final int NET_SEND_TO_SENDINDEX = NET_MASK+7;
		public static final int NET_SEND_TO_RECVINDEX=NET_MASK+8;
	}
	
	public class Web
	{
		public static final int WEB_MASK=android.R.string.cancel;
		public static final int WEB_ABOUT=android.R.string.defaultMsisdnAlphaTag;
		public static final int WEB_CHICK=android.R.string.copyUrl;
		public static final int WEB_WECOME=android.R.string.defaultVoiceMailAlphaTag;
		public static final int START_WORK=android.R.string.copy;
		public static final int WEB_SET_TIMEOUT=android.R.string.cut;
	}
	
	public class Work
	{
		/**
		 * Offsets run from 1 to 13 without following declaration order, so WORK_EXIT is 0x08000001
		 * and WORK_START_WORK is 0x0800000D.
		 */
		public static final int WORK_MASK=0x08000000;
		public static final int WORK_FACE_CONTROL=WORK_MASK+2;
		public static final int WORK_SET_HANDLE=WORK_MASK+5;
		public static final int WORK_FINISH=WORK_MASK+4;
		public static final int WORK_FLASE=WORK_MASK+6;
		public static final int WORK_EXIT=WORK_MASK+1;
		public static final int WORK_SHOW_WINDOW=WORK_MASK+3;
		public static final int WORK_SEND_TO_H=WORK_MASK+7;
		public static final int WORK_CUTOVERMODE=WORK_MASK+10;
		public static final int WORK_INTERRUPT=WORK_MASK+9;//退出正在进行的一切操作
		public static final int WORK_READVNDONE=WORK_MASK+11;
		public static final int WORK_QUIT_DEVICE_APP=WORK_MASK+12;//退出设备APP
		public static final int WORK_START_WORK=WORK_MASK+13;
	}
	
	public class WorkError
	{
		public final static int  WORK_ERROR_MASK=android.R.dimen.app_icon_size;
		public final static int  WORK_ERROR_ERROR=android.R.dimen.thumbnail_height;
	}
	
	public class Login
	{
		public final static int LOGIN_MASK=android.R.attr.theme;
		public final static int LOGIN_DONE=android.R.attr.label;
		public final static int LOGIN_FALSE=android.R.attr.icon;
		public final static int LOGOUT_DONE=android.R.attr.name;
		public final static int LOGOUT_FALSE=android.R.attr.manageSpaceActivity;
	}
	
	public class YHHardware
	{
		/**
		 * The YHHardware groups share the 0x02 top byte and are separated by the third byte:
		 * 0x02000000, 0x02010000 and 0x02020000.
		 */
		public final static int YHHARDWARE_MASK=0x02000000;
		public final static int YHHARDWARE_UPDATA_LIST=YHHARDWARE_MASK+1;
		public final static int YHHARDWARE_BIND_DONE=YHHARDWARE_MASK+4;
		public final static int YHHARDWARE_BIND_FALSE=YHHARDWARE_MASK+5;
		public final static int YHHARDWARE_UPDATA=YHHARDWARE_MASK+3;
	}
	
	public class common
	{
		/**
		 * A zero mask makes these plain small integers, 2 through 6.
		 */
		public static final int COMMON_MASK=0x00000000;
		public static final int HARDWARE_NET_BREAK=COMMON_MASK+2;
		public static final int UDP_NET_BREAK=COMMON_MASK+3;
		public static final int SEND_MSG=COMMON_MASK+4;
		public static final int DATA_BREAK=COMMON_MASK+5;
		public static final int WIFI_BREAK=COMMON_MASK+6;
	}
	
	public class YHHardwareSet
	{
		public static final int YHHARDWARESET_MASK=0x02010000;
		public static final int SET_DONE=YHHARDWARESET_MASK+1;
		public static final int SET_FALSE=YHHARDWARESET_MASK+2;
	}
	
	public class YHHardwareInfo
	{
		public static final int YHHARDWAREINFO_MASK=0x02020000;
		public static final int YHHARDWAREINFO_BIND_DONE=YHHARDWAREINFO_MASK+1;
		public static final int YHHARDWAREINFO_BIND_FALSE=YHHARDWAREINFO_MASK+2;
		/**
		 * A second run of offsets starting at 0x103 keeps these apart from the 1 to 4 results, so
		 * YHHARDWAREINFO_BIND is 0x02020103.
		 */
		public static final int YHHARDWAREINFO_BIND=YHHARDWAREINFO_MASK+0x103;
		public static final int YHHARDWAREINFO_CONNECT=YHHARDWAREINFO_MASK+0x104;
		public static final int YHHARDWAREINFO_UPDATE=YHHARDWAREINFO_MASK+0x105;
		public static final int YHHARDWAREINFO_CHECKTIMEOUT=YHHARDWAREINFO_MASK+0x106;
		public static final int YHHARDWAREINFO_SUSPEND_HEARTBEAT=YHHARDWAREINFO_MASK+0x107;
		public static final int YHHARDWAREINFO_CONTINUE_HEARTBEAT=YHHARDWAREINFO_MASK+0x108;
		public static final int YHHARDWAREINFO_CONNECT_APP=YHHARDWAREINFO_MASK+0x109;
		public static final int YHHARDWAREINFO_BIND_DONE_APP=YHHARDWAREINFO_MASK+3;
		public static final int YHHARDWAREINFO_BIND_FALSE_APP=YHHARDWAREINFO_MASK+4;
	}
	
	public class Main
	{
		/**
		 * MAIN_SHOW_MSGBOX takes offset 3 even though it is declared last, so Main uses offsets 1
		 * through 8.
		 */
		public static final int MAIN_MASK=0x01000000;
		public static final int MAIN_REGISTER_TO_MAIN=MAIN_MASK+1;
		public static final int MAIN_UNNORMAL_UNREGISTER=MAIN_MASK+2;
		public static final int MAIN_GO_WORKING=MAIN_MASK+4;
		public static final int MAIN_KILL_PROCESS=MAIN_MASK+5;
		public static final int MAIN_GO_INITMAIN=MAIN_MASK+6;
		public static final int MAIN_DISPLAY_IMAGE=MAIN_MASK+7;
		public static final int MAIN_SAFT_EXIT=MAIN_MASK+8;
		public static final int MAIN_SHOW_MSGBOX=MAIN_MASK+3;
	}
}
