/*
 * Exposes the two retention operations under the names ProcessRetention and DetermineRetention.
 * getOperation builds a new operation object on each call and passes on the properties last given
 * to setProperties, and listOperations reports the same two names. The create, read, update,
 * delete and list getters and getDocumentation all return null.
 */
package nl.lanmenix.jobs.retention;

import java.util.ArrayList;
import java.util.List;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.logging.ProcessLogManager;
import nl.buildersenperformers.xam.engine.logging.ProcessLogger;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;

import org.apache.log4j.Logger;

public class RetentionDataset implements Dataset {

    public final static String SOURCECODE_VERSION = "$Revision: 1.1 $";

    private static Logger log4j=Log4jUtil.createLogger();
    private static ProcessLogger PROCESS_LOGGER=ProcessLogManager.getLogger(RetentionDataset.class);

    private Properties iProperties = null;

    @Override
    public Operation getCreate() throws OperationException {
        return null;
    }

    @Override
    public Operation getDelete() throws OperationException {
        return null;
    }

    @Override
    public String getDescription() {
        return "Retention / bewaartermijn dataset";
    }

    @Override
    public String getDocumentation() {
        return null;
    }

    @Override
    public Operation getList() throws OperationException {
        return null;
    }

    /**
     * Names are matched exactly and are case-sensitive. Any other name returns null, a null name
     * throws NullPointerException from equals, and properties not yet set are passed on as null.
     */
    @Override
    public Operation getOperation(String pOperation) throws OperationException {
        Operation lRet = null;
        if (pOperation.equals("ProcessRetention")) {
            lRet = new ProcessRetention();
            lRet.setProperties(iProperties);
        } else if (pOperation.equals("DetermineRetention")) {
            lRet = new DetermineRetention();
            lRet.setProperties(iProperties);
        }
        return lRet;
    }

    @Override
    public Operation getRead() throws OperationException {
        return null;
    }

    @Override
    public Operation getUpdate() throws OperationException {
        return null;
    }

    @Override
    public List<String> listOperations() {
        List<String> lRetVal = new ArrayList<String>();
        lRetVal.add("ProcessRetention");
        lRetVal.add("DetermineRetention");
        return lRetVal;
    }

    @Override
    public void setProperties(Properties pProperties) {
        iProperties = pProperties;
    }

}
