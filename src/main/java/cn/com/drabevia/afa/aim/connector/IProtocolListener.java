package cn.com.drabevia.afa.aim.connector;

import com.aim.alibaba.fastjson.JSONObject;

/**
 * One callback per protocol kind. Each gets the message's mc, tc, mode byte and JSON body, and
 * returns a JSON reply or throws AppHandlerException.
 */
public interface IProtocolListener {

    /**
     * 应用运行状态上送处理
     */
	public JSONObject reportListener (String mc, String tc, byte mode, JSONObject data) throws AppHandlerException;
	
	/**
	 * 部署信息下送处理
	 */
	public JSONObject deployListener (String mc, String tc, byte mode, JSONObject data) throws AppHandlerException;
	
	/**
	 * 应用运行中需要Aim服务器进行相应处理上送处理
	 */
	public JSONObject requestListener (String mc, String tc, byte mode, JSONObject data) throws AppHandlerException;
	
	/**
	 * aim服务器需要应用进行相应处理下送处理
	 */
	public JSONObject controlListener (String mc, String tc, byte mode, JSONObject data) throws AppHandlerException;
	
}
