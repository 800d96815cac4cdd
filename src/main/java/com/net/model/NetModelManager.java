/*
 * Creates one NetModel, one DataRouting and one manager instance eagerly in static fields and
 * hands them out. Every caller, such as the frame parser posting received packets, therefore
 * shares the same objects.
 */
package com.net.model;

import com.net.DataRouting;
import com.net.NetModel;

public class NetModelManager {
	private static NetModelManager m_manager = new NetModelManager();
	private static NetModel m_Net = new NetModel();
	private static DataRouting m_Routing = new DataRouting();

	public static NetModel GetNetModel(){
		return m_Net;
	}
	public static NetModelManager GetFaceManager(){
		return m_manager;
	}
	public static DataRouting GetDataRouting(){
		return m_Routing;
	}
}
