/*
 * Maps operation names to new interest operation instances, each given the dataset's properties at
 * the moment it is fetched. YearlyInterest and YearlyInterestRC both yield a
 * YearlyInterestRCOperation, so four listed names lead to three classes. setProperties must
 * therefore come before getOperation. A later call replaces the field only, and operations already
 * handed out keep the earlier object.
 */
package nl.lanmenix.jobs.interest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.logging.ProcessLogManager;
import nl.buildersenperformers.xam.engine.logging.ProcessLogger;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

/**
 * Dataset that exposes three interest operations by name. The create, read, update, delete and
 * list getters all return null.
 */
public class InterestDataset implements  Dataset {

    /**
     * Version name
     */
    public static final String SOURCECODE_VERSION = "$Revision: 1.3 $";

    private static Logger log4j = Log4jUtil.createLogger();
    /**
     * Registered under MonthylyInterestRevenueOperation rather than this class, so its entries
     * share that operation's logger.
     */
    private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(MonthylyInterestRevenueOperation.class);


    /**
     * Stays null until setProperties is called, and operations created before then receive null.
     */
    private Properties iProperties = null;

    public Operation getCreate() throws OperationException {
        return null;
    }

    public Operation getDelete() throws OperationException {
        return null;
    }

    public String getDescription() {
        return "Rente dataset";
    }

    public String getDocumentation() {
        // The documentation is loaded from the classpath, and null is returned when reading fails.
        ClassLoader classLoader = getClass().getClassLoader();
        // The path is resolved from the class loader root, not relative to this package.
        InputStream lDocStream = classLoader.getResourceAsStream("interest/documentation.md");
        try (lDocStream) {
            return IOUtil.toString(lDocStream);
        } catch (IOException e) {
            log4j.error("Could not get documentation", e);
        }
        return null;
    }

    public Operation getList() throws OperationException {
        return null;
    }

    @Override
    public Operation getOperation(String pOperation) throws OperationException {
        Operation lRet = null;
        // A null name throws NullPointerException from the String switch; an unknown name returns
        // null.
        switch (pOperation) {
            case "MonthlyInterestRevenue":
                lRet = new MonthylyInterestRevenueOperation();
                lRet.setProperties(this.iProperties);
                break;
            // Deliberate fall-through: both names create the same operation class.
            case "YearlyInterest":
            case "YearlyInterestRC":
                lRet = new YearlyInterestRCOperation();
                lRet.setProperties(this.iProperties);
                break;
            case "YearlyInterestPN":
                lRet = new YearlyInterestPNOperation();
                lRet.setProperties(this.iProperties);
                break;
            default:
                lRet = null;
        }
        return lRet ;
    }

    @Override
    public Operation getRead() throws OperationException {
        return null;
    }

    public Operation getUpdate() throws OperationException {
        return null;
    }

    public List<String> listOperations() {
        // These names must stay identical to the switch cases in getOperation, otherwise a listed
        // operation resolves to null.
        List<String> lRetVal = new ArrayList<String>();
        lRetVal.add("MonthlyInterestRevenue");
        lRetVal.add("YearlyInterest");
        lRetVal.add("YearlyInterestRC");
        lRetVal.add("YearlyInterestPN");
        return lRetVal;
    }

    public void setProperties(Properties pProperties) {
        this.iProperties = pProperties;
    }

}
