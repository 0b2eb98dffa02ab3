/*
 * Values of the header's mode byte; AbstractAimConnector checks for 0x02 to key a REGISTER request
 * as an unregistration.
 */
package cn.com.drabevia.afa.aim.connector.aim;

/**
 * Aim mode type.
 *
 */
public enum ModeType
{
    RESTRICT((byte) 0x00),
    NORMAL((byte) 0x01),
    UNREGISTER((byte) 0x02);  // Unregister is used internally by connector.
    
    private byte value;
    ModeType(byte value)
    {
        this.value = value;
    }
    
    public byte getValue()
    {
        return value;
    }
    
    /**
     * Linear search that returns null for an unknown byte instead of throwing.
     */
    public static ModeType valueOf(byte value)
    {
        for (ModeType type : ModeType.values())
        {
            if (type.getValue() == value)
            {
                return type;
            }
        }
        return null;
    }
}
