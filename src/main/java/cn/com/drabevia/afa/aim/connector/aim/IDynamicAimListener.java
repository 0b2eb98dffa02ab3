package cn.com.drabevia.afa.aim.connector.aim;

import cn.com.drabevia.afa.aim.connector.util.URL;

/**
 * <p>Aim长连接客户端动态节点监听类</p>
 *
 */
public interface IDynamicAimListener
{
    /**
     * <p>
     * 增加Aim节点方法
     * </p>
     * @param addedAimUrl 新增的Aim的URL
     */
    public void addAimServer(URL addedAimUrl);
    
    /**
     * <p>
     * 删除Aim节点方法
     * </p>
     * @param deletedAimUrl 需要删除的Aim的URL
     */
    public void deleteAimServer(URL deletedAimUrl);
}
