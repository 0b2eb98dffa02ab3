/*
 * Region byte of the header; DEFAULT, with value 0, is the only defined region.
 */
package cn.com.drabevia.afa.aim.connector.aim;

/**
 * <pre>
 * 区域类型定义 RegionType：
 * 0 默认区域
 * </pre>
 * 
 *
 */
public enum RegionType
{
    DEFAULT(0);
    
    private int value;
    RegionType(int value)
    {
        this.value = value;
    }
    
    public int getValue()
    {
        return value;
    }
    
    /**
     * Returns null for any other number, and the codec rejects such a frame.
     */
    public static RegionType valueOf(int value)
    {
        for (RegionType type : RegionType.values())
        {
            if (type.getValue() == value)
            {
                return type;
            }
        }
        return null;
    }
}
