/*
 * Maps the Transporter.cfg root element onto these fields through JAXB field access; each element
 * name is given explicitly, so the XML names keep their capital letters.
 */
package TransporterConfig;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// Transporter.cfg, read by JAXB from the context path "TransporterConfig" (see jaxb.index).
@XmlRootElement(name = "TransporterConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class TransporterConfiguration
{
    @XmlElement(name = "CompanyCode")
    protected String companyCode;
    @XmlElement(name = "LocationCode")
    protected String locationCode;
    @XmlElement(name = "Show")
    protected String show;
    /**
     * An Integer rather than an int, so a missing Port element stays null instead of becoming
     * zero.
     */
    @XmlElement(name = "Port")
    protected Integer port;
    /**
     * A primitive, so a missing Compress element leaves it false.
     */
    @XmlElement(name = "Compress")
    protected boolean compress;

    public String getCompanyCode()
    {
        return companyCode;
    }

    public String getLocationCode()
    {
        return locationCode;
    }

    public String getShow()
    {
        return show;
    }

    public Integer getPort()
    {
        return port;
    }

    public boolean isCompress()
    {
        return compress;
    }
}
