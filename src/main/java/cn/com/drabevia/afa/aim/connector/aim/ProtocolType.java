/*
 * Numeric frame types carried in the header's protocol byte, mostly grouped as a message followed
 * by its OK and FAIL replies; AbstractAimConnector dispatches on them.
 */
package cn.com.drabevia.afa.aim.connector.aim;

public enum ProtocolType
{
    // Defines the request protocol type in decimal.
    REGISTER(1),
    REGISTER_ACK_OK(2),
    REGISTRY_ACK_FAIL(3),
    REGISTRY_ACK_TIMEOUT(4),
    DEPLOY(5),
    DEPLOY_ACK_OK(6),
    DEPLOY_ACK_FAIL(7),
    REQUEST(8),
    REQUEST_ACK_OK(9),
    REQUEST_ACK_FAIL(10),
    REPORT(11),
    REPORT_ACK_OK(12),
    REPORT_ACK_FAIL(13),
    CONTROL(14),
    CONTROL_ACK_OK(15),
    CONTROL_ACK_FAIL(16),
    ACTIVE(17),
    ACTIVE_ACK(18),
    
    ADD_AIM(100);
    
    private final int value;
    ProtocolType(int value)
    {
        this.value = value;
    }
    
    public int getValue()
    {
        return value;
    }
    
    /**
     * Returns null for an unknown number, and AimProtocolCodec turns that into an exception;
     * because the codec reads the byte as unsigned, values must stay within 0 to 255.
     */
    public static ProtocolType valueOf(int value)
    {
        for (ProtocolType type : ProtocolType.values())
        {
            if (type.getValue() == value)
            {
                return type;
            }
        }
        return null;
    }
}
