/*
 * The list starts empty and never null; queryChannels clears and refills it.
 */
package cn.telvotec.mobile.opensdk.openapi.resp;

import java.util.ArrayList;

/**
 * eID通道列表
 */
public class TeIDChannelList {
	public ArrayList<TeIDChannel> channels = new ArrayList<TeIDChannel>();	//可用的通道
}
