/*
 * Static access point to shared services: the network model and data routing come from
 * NetModelManager, the hardware manager from HardwareManager, and one ServerConfig built at class
 * load is returned to every caller.
 */
package com.lanmerel.cloud.obd.two.modelmanager;

import com.net.DataRouting;
import com.net.NetModel;
import com.net.model.NetModelManager;
import com.lanmerel.cloud.obd.three.HardwareManager;
import com.lanmerel.cloud.obd.two.db.log.ServerConfig;

public class ModelManager
{
	/**
	 * There is one instance for the process, and the speed check reads the work server from it.
	 */
	private static ServerConfig m_config = new ServerConfig();
	
	/**
	 * @return 返回NetModel类
	 */
	public static NetModel GetNetModel()
	{
		return NetModelManager.GetNetModel();
	}
	
	/**
	 * @return 返回数据路由类
	 */
	public static DataRouting GetDataRouting()
	{
		return NetModelManager.GetDataRouting();
	}
	
	/**
	 * @return 返回配置信息
	 */
	public static ServerConfig GetClassConfig()
	{
		return m_config;
	}
	
	/**
	 * @return  返回特定硬件管理类
	 */
	public static HardwareManager GetYHHardware()
	{
		// Passes the HardwareManager.getInstance() result through as is.
		return HardwareManager.getInstance();
	}
}
