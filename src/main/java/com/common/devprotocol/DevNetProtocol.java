package com.common.devprotocol;

/**
 * Device 数据包是上层设置配置包，包含与发卡机、收卡机操作相关的控制指令
 * <p>
 * 消息识别码	包含的指令/状态	包含数据结构
 * DevSetting	上层设置配置包，包含与发卡机、收卡机操作相关的控制指令	COM 包
 * DevCard	发卡机动作执行指令	COM 包
 * DevKL	收卡机动作执行指令	COM 包
 * DevError	COM 错误提示包	COM错误包
 */
public interface DevNetProtocol {

    /**
     * Identifier codes for byte 0 of a DevPackage. DevPackage.isFrame accepts exactly these five
     * values.
     */
    public interface Command {
        //上层设置配置包，包含与发卡机、收卡机操作相关的控制指令
        byte SETTING = (byte) 0xC0;
        //发卡机动作执行指令
        byte CARD = (byte) 0xA0;
        //收卡机动作执行指令
        byte KL = (byte) 0x51;
        //COM 错误提示包
        byte ERROR = (byte) 0xB0;
        //CAN 包
        public byte CAN = (byte) 0x50;
    }
}
