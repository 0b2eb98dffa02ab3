/*
 * Runnable demo that builds an AimConnector with two local Agent addresses and a printing protocol
 * listener, sends one request, prints its reply and then unregisters. Errors are printed as stack
 * traces and do not stop the program.
 */
package cn.com.drabevia.afa.aim.connector.aim.device;

import cn.com.drabevia.afa.aim.connector.AimConnetorException;
import cn.com.drabevia.afa.aim.connector.AppHandlerException;
import cn.com.drabevia.afa.aim.connector.IProtocolListener;
import cn.com.drabevia.afa.aim.connector.future.IFuture;
import cn.com.drabevia.afa.aim.connector.util.URL;

import com.aim.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class TestAgent {
    public static void main(String [] args){

        List<URL> urls = new ArrayList<URL>();
        // Two addresses on the same host with different ports, both passed to the connector.
        urls.add(new URL("127.0.0.1", 9999));
        urls.add(new URL("127.0.0.1", 9998));
        AimConnector connector = null;
        try {
            connector = new AimConnector(urls, "Agent0", "app001", "trade001", 5, null, new MyProtocolListener());
        } catch (AimConnetorException e) {
            // If construction fails, the stack trace is printed and main returns before any
            // message is sent.
            e.printStackTrace();
            return;
        }
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("key0","value0");
        map.put("key1","value1");
        // The request body is a two-key JSON object built from the map.
        JSONObject data = new JSONObject(map);
        try {
            // Sends a request with mode 2 to "toDevice" and passes 20 * 1000, i.e. 20000, as the
            // last argument; future.get() then blocks for the reply.
            IFuture future = connector.request("app001", "trade001", (byte) 2, data, "toDevice", 20 * 1000);
            try {
                JSONObject json = future.get();
                System.out.println("request响应："+json);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            // Runs even when the request's future failed, because those exceptions are caught
            // above; only an IOException skips it. It passes "app002"/"trade002", which differ
            // from the "app001"/"trade001" given at construction.
            connector.unregister("app002","trade002",data);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each handler prints the mode and data and returns null, so no response data is supplied.
     */
    static class MyProtocolListener implements IProtocolListener{

        public JSONObject reportListener(String messageClass, String tradeCode, byte mode, JSONObject data) throws AppHandlerException {
            System.out.println("Report[mode="+mode+", data="+data+"");
            return null;
        }

        public JSONObject deployListener(String messageClass, String tradeCode, byte mode, JSONObject data) throws AppHandlerException {
            System.out.println("Deploy[mode="+mode+", data="+data+"");
            return null;
        }

        public JSONObject requestListener(String messageClass, String tradeCode, byte mode, JSONObject data) throws AppHandlerException {
            System.out.println("Request[mode="+mode+", data="+data+"");
            return null;
        }

        public JSONObject controlListener(String messageClass, String tradeCode, byte mode, JSONObject data) throws AppHandlerException {
            System.out.println("Control[mode="+mode+", data="+data+"");
            return null;
        }
    }
}
