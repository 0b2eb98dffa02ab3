package cn.com.drabevia.afa.aim.connector.aim;

/**
 * Aim Protocol Header.
 *
 */
public class AimProtocolHeader
{
    private byte version;
    private String uuid;
    private ProtocolType protocol;
    private byte mode;
    private String from;
    private String to;
    private int requestCorrid;
    private RegionType region;
    private String mc;
    private String tc;
    private String reserve;
    private String trace;
    
    /**
     * @return the version
     */
    public byte getVersion()
    {
        return version;
    }
    /**
     * @param version the version to set
     */
    public void setVersion(byte version)
    {
        this.version = version;
    }

    /**
     * @return the uuid
     */
    public String getUuid()
    {
        return uuid;
    }
    /**
     * @param uuid the uuid to set
     */
    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    /**
     * @return the protocol
     */
    public ProtocolType getProtocol()
    {
        return protocol;
    }
    /**
     * @param protocol the protocol to set
     */
    public void setProtocol(ProtocolType protocol)
    {
        this.protocol = protocol;
    }
    /**
     * @return the mode
     */
    public byte getMode()
    {
        return mode;
    }
    /**
     * @param mode the mode to set
     */
    public void setMode(byte mode)
    {
        this.mode = mode;
    }

    /**
     * @return the from
     */
    public String getFrom()
    {
        return from;
    }
    /**
     * @param from the from to set
     */
    public void setFrom(String from)
    {
        this.from = from;
    }
    /**
     * @return the to
     */
    public String getTo()
    {
        return to;
    }
    /**
     * @param to the to to set
     */
    public void setTo(String to)
    {
        this.to = to;
    }

    /**
     * @return the requestCorrid
     */
    public int getRequestCorrid()
    {
        return requestCorrid;
    }
    /**
     * @param requestCorrid the requestCorrid to set
     */
    public void setRequestCorrid(int requestCorrid)
    {
        this.requestCorrid = requestCorrid;
    }
    /**
     * @return the region
     */
    public RegionType getRegion()
    {
        return region;
    }
    /**
     * @param region the region to set
     */
    public void setRegion(RegionType region)
    {
        this.region = region;
    }
    /**
     * @return the mc
     */
    public String getMc()
    {
        return mc;
    }
    /**
     * @param mc the mc to set
     */
    public void setMc(String mc)
    {
        this.mc = mc;
    }
    /**
     * @return the tc
     */
    public String getTc()
    {
        return tc;
    }
    /**
     * @param tc the tc to set
     */
    public void setTc(String tc)
    {
        this.tc = tc;
    }
    /**
     * @return the reserve
     */
    public String getReserve()
    {
        return reserve;
    }
    /**
     * @param reserve the reserve to set
     */
    public void setReserve(String reserve)
    {
        this.reserve = reserve;
    }
    /**
     * @return the trace
     */
    public String getTrace()
    {
        return trace;
    }
    /**
     * @param trace the trace to set
     */
    public void setTrace(String trace)
    {
        this.trace = trace;
    }
    
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(new StringBuilder(this.getClass().getSimpleName()).append("[").toString());
        builder.append(new StringBuilder("Version=").append(version).toString());
        builder.append(new StringBuilder(", UUID=").append(uuid).toString());
        builder.append(new StringBuilder(", Protocol=").append(protocol).toString());
        builder.append(new StringBuilder(", Mode=").append(mode).toString());
        builder.append(new StringBuilder(", From=").append(from).toString());
        builder.append(new StringBuilder(", To=").append(to).toString());
        builder.append(new StringBuilder(", RequestCorrid=").append(requestCorrid).toString());
        builder.append(new StringBuilder(", Region=").append(region).toString());
        builder.append(new StringBuilder(", MC=").append(mc).toString());
        builder.append(new StringBuilder(", TC=").append(tc).toString());
        builder.append(new StringBuilder(", Reserve=").append(reserve).toString());
        builder.append(new StringBuilder(", Trace=").append(trace).toString());
        builder.append("]");
        return builder.toString();
    }
}
