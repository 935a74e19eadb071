/*
 * Runs a batch job that, for each row of the Factuur dataset's "ListLeningDelen" operation,
 * records a task and a workflow through dataset operations and then has a TaskServlet execute that
 * task. Before the loop it logs into the web application with a form POST and keeps the JSESSIONID
 * cookie value, which is handed to every task execution. A finally block logs out again after the
 * loop, whether it succeeds or fails. The HttpClient draws on a connection pool shared by all
 * instances, while the session id and dataset handle belong to one instance.
 */
package nl.lanmenix.jobs.finfact;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.buildersenperformers.xam.engine.Dataset;
import nl.buildersenperformers.xam.engine.Operation;
import nl.buildersenperformers.xam.engine.OperationException;
import nl.buildersenperformers.xam.engine.Operator;
import nl.buildersenperformers.xam.engine.XamEngine;
import nl.buildersenperformers.xam.engine.logging.ProcessLogManager;
import nl.buildersenperformers.xam.engine.logging.ProcessLogger;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.Properties;
import nl.ppmoost.ventureplan2.servlets.TaskServlet;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class GenerateFactuur implements Operation
{

   public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";

   /** The Log4j logger for this class. */
   private static Logger log4j = Log4jUtil.createLogger();
   /**
    * Progress is reported on two nesting levels: level 1 for the whole run and level 2 for each
    * lening row.
    */
   private static ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(GenerateFactuur.class);

   /**
    * Parameter name under which the run date is passed to the CreateVpTask operation.
    */
   private static final String cRunDate = "rundate";
   private static final String cUserId = "user_id";


   private Dataset iDataset;
   /**
    * Filled by setParameter(String, Object); a later call with the same name overwrites the
    * earlier value.
    */
   private Map<String, Object> iParams;
   private Properties iProperties;
   private Dataset iDsFactuur = null;
   private XamEngine iXE = null;

   private HttpClient client;
   /**
    * Static, so every instance's HttpClient takes its connections from this one multithreaded
    * pool.
    */
   private static MultiThreadedHttpConnectionManager connMan = new MultiThreadedHttpConnectionManager();
   private String iLocalBase = null;
   private String iLocalRoot = null;
   /**
    * Set by httpLogin from the JSESSIONID cookie and stays null if no such cookie arrives;
    * executeVpTask passes it on.
    */
   private String iSession = null;
   private TaskServlet iTask = new TaskServlet();

   public GenerateFactuur() {
      // Reads LOCAL_BASE without a null check, so that property must be configured or endsWith
      // throws a NullPointerException.
      iXE = new XamEngine();
      iParams = new HashMap<String, Object>();
      iDsFactuur = iXE.getDataset("Factuur");
      client = new HttpClient(connMan);
      iLocalBase = ConfigurationProperties.get().get("LOCAL_BASE");
      // Ensures a trailing slash so that appending the root path or "jsp/logout.jsp" forms a valid
      // path; for example, a base ending in "/app" becomes "/app/".
      if (!iLocalBase.endsWith("/")) {
         iLocalBase = iLocalBase + "/";
      }
      iLocalRoot = ConfigurationProperties.get().get("LOCAL_ROOT");
      // When LOCAL_ROOT is absent or empty, a fixed default root is used for the login URL.
      if (iLocalRoot == null || iLocalRoot.isEmpty()) {
         iLocalRoot = "cheyenne?cddid=main&cmode=kpwindow_ventureplan";
      }
   }

   /**
    * No named sub-operators are offered; every name yields null.
    */
   public Operator getOperator(String pName) {
      return null;
   }

   public void setParameter(String pName, Object pValue) throws
      OperationException {
      iParams.put(pName, pValue);
   }

   public void setParameter(String pName, List<Object> pValue) {
      // For now no support for input arrays
   }

   /**
    * Always true, whatever parameters have been set.
    */
   public boolean canExecute() {
      return true;
   }

   public boolean supportsResultset() {
      return true;
   }

   /**
    * Main executing of the operation
    *
    * @throws OperationException
    * @return ResultSet
    */
   public ResultSet executeAsResultset() throws OperationException {
      PROCESS_LOGGER.start("Generate Account Statement", 1);

      // Login runs before the try, so if it throws, the logout in the finally block is not
      // attempted and level 1 is never completed.
      httpLogin();

      try {
         // First query the lening delen for which a factuur needs to be generated...
         Operation lLeningdelen = iDsFactuur.getOperation("ListLeningDelen");
         ResultSet lRCLening = lLeningdelen.executeAsResultset();

         while (lRCLening.next()) {
            // For each lening deel create a ventureplan task that will create the report
            // and assign it to the user that made it on the leningdeel
            PROCESS_LOGGER.start("Generate Factuur voor lening: " + lRCLening.getString("FR_LENINGNR"), 2);
            // Columns are read with getInt, so an SQL NULL in any of the id columns arrives as 0,
            // as JDBC specifies.
            int lTaskId = createVpTask(lRCLening.getInt("ORG_ID"), lRCLening.getInt("PROJ_ID"), lRCLening.getInt(
               "FR_ID"), lRCLening.getInt("MEDEWERKER_ID"), lRCLening.getInt("NOTA_ID"), lRCLening.getString("RUNDATE"), lRCLening.getString("FACTS"));
            // createVpTask returns 0 when CreateVpTask yields no row, and that id is still passed
            // to executeVpTask.
            executeVpTask(lTaskId);
            PROCESS_LOGGER.complete("Generate Factuur voor lening: " + lRCLening.getString("FR_LENINGNR"), 2);
         }
         PROCESS_LOGGER.complete("Generate Account Statement", 1);
         // The caller receives the same ResultSet, already moved past its last row by the loop.
         return lRCLening;
      }
      catch (SQLException e) {
         String message = "Error Generating Account Statement";
         log4j.error(message, e);
         throw new OperationException(message, e);
      } finally {
         // Runs after success, after an SQLException and after any other exception from the try;
         // an exception thrown here replaces one already in flight.
         httpLogout();
      }
   }

   private void httpLogin() throws OperationException {
      // log on cheyenne
      String lUser = ConfigurationProperties.get().get("Cheyenne.username");
      String lPassword = ConfigurationProperties.get().get("Cheyenne.password");
      //Form params.

      String lUrl = iLocalBase + iLocalRoot;
      if (log4j.isDebugEnabled()) {
         log4j.debug("Logging in with url: " + lUrl + " as " + lUser);
      }
      // The credentials go in the form-encoded body of a POST, not in the URL.
      PostMethod post = new PostMethod(lUrl);
      post.addParameter("_username", lUser);
      post.addParameter("_passwd", lPassword);

      try {
         // Cookies set by the response are stored in the client's HttpState, which the loop below
         // reads.
         int statusCode = client.executeMethod(post);
         // Any status other than 200 is logged together with the response body and turned into an
         // OperationException.
         if (statusCode != HttpStatus.SC_OK) {
            log4j.error("Method failed: " + post.getStatusLine());
            String lContent = post.getResponseBodyAsString();
            log4j.info("Method body: \n"+ lContent);
            throw new OperationException("Method failed: " + post.getStatusLine());
         }
         HttpState state = client.getState();
         Cookie[] lCookies = state.getCookies();
         // If several JSESSIONID cookies are present, the last one wins; if none is present,
         // iSession keeps its previous value.
         for (Cookie lCookie : lCookies) {
            if (lCookie.getName().equals("JSESSIONID")) {
               log4j.info("Got session id: " + lCookie.getValue());
               iSession = lCookie.getValue();
            }
         }
      }
      catch (IOException e) {
         String msg = "Error logging in";
         log4j.error(msg, e);
         throw new OperationException(msg, e);
      } finally {
         // Returns the connection to the shared pool on both success and failure.
         post.releaseConnection();
      }
   }

   private void httpLogout() throws OperationException {
      // log off cheyenne
      String lUrl = iLocalBase + "jsp/logout.jsp";
      if (log4j.isDebugEnabled()) {
         log4j.debug("Logging out with url: " + lUrl);
      }
      GetMethod get = new GetMethod(lUrl);

      try {
         int statusCode = client.executeMethod(get);
         // A 401 is accepted alongside 200, so a session the server has already ended does not
         // make logout fail.
         if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_UNAUTHORIZED) {
            log4j.error("Method failed: " + get.getStatusLine());
            String lContent = get.getResponseBodyAsString();
            log4j.info("Method body: \n"+ lContent);
            throw new OperationException("Method failed: " + get.getStatusLine());
         }
      }
      catch (IOException e) {
         String msg = "Error logging in";
         log4j.error(msg, e);
         throw new OperationException(msg, e);
      } finally {
         get.releaseConnection();
      }
   }

   private void executeVpTask(int pTaskId) throws OperationException{
      // Passes null as the second argument and the session id obtained by httpLogin.
      iTask.execute(pTaskId, null, iSession);
   }

   /**
    * Creates the task with fr_id, medewerker_id, rundate and trxs. It then creates a workflow from
    * org, project, fr and medewerker, links that workflow to the task's document, and stores both
    * the workflow and document ids on the nota. UpdateWF and UpdateRecord both need the workflow
    * id, so CreateWF must run before them. Returns TASK_ID, or 0 when no task row comes back.
    */
   private int createVpTask(int pOrgId, int pProjId, int pFrId, int pMedewerkerid, int pNotaId, String pRunDate, String pFacts) throws OperationException {
      Operation lCreateVpTask = iDsFactuur.getOperation("CreateVpTask");
      lCreateVpTask.setParameter("fr_id", pFrId);
      lCreateVpTask.setParameter("medewerker_id", pMedewerkerid);
      lCreateVpTask.setParameter(cRunDate, pRunDate);
      lCreateVpTask.setParameter("trxs", pFacts);
      ResultSet lRCTask = lCreateVpTask.executeAsResultset();

      Operation lCreateWF = iDsFactuur.getOperation("CreateWF");
      Operation lUpdateWF = iDsFactuur.getOperation("UpdateWF");
      Operation lUpdateFactuur = iDsFactuur.getOperation("UpdateRecord");
      try {
         // Only the first row of CreateVpTask's result is used; it supplies both DOC_ID and
         // TASK_ID.
         if (lRCTask.next()) {
            int lWfwId = 0;
            int lDocId = lRCTask.getInt("DOC_ID");
            lCreateWF.setParameter("medewerker_id", pMedewerkerid);
            lCreateWF.setParameter("org_id", pOrgId);
            lCreateWF.setParameter("proj_id", pProjId);
            lCreateWF.setParameter("fr_id", pFrId);
            ResultSet lRSCreateWF = lCreateWF.executeAsResultset();
            // The workflow id is read from the first row of CreateWF's result, column P_WFW_ID.
            lRSCreateWF.next();
            lWfwId = lRSCreateWF.getInt("P_WFW_ID");
            lUpdateWF.setParameter("wfw_id",lWfwId);
            lUpdateWF.setParameter("doc_id",lDocId);
            lUpdateWF.executeAsValueMap();
            lUpdateFactuur.setParameter("nota_id", pNotaId);
            lUpdateFactuur.setParameter("wfw_id", lWfwId);
            lUpdateFactuur.setParameter("doc_id", lDocId);
            lUpdateFactuur.executeAsValueMap();
            return lRCTask.getInt("TASK_ID");
         }
         else {
            return 0;
         }
      }
      catch (SQLException e) {
         String message = "Error creating task";
         log4j.error(message, e);
         throw new OperationException(message, e);
      }
   }

   /**
    * Not supported; always returns null.
    *
    * @throws OperationException
    * @return ValueMap
    */
   public Map<String, List<Object>> executeAsValueMap() throws
      OperationException {
      return null;
   }

   /**
    * Runs the operation, logs the resultset and returns null.
    *
    * @throws OperationException
    * @return List
    */
   public List<Map<String, Object>> executeAsValueList() throws OperationException {
      // Runs the whole job, including HTTP login and logout, and logs only the ResultSet object's
      // string form, not its rows.
      ResultSet lResult = executeAsResultset();
      log4j.info("Resultset: "+ lResult);
      return null;

   }

   /**
    * Does nothing; HTTP connections are already released after each request.
    */
   public void close() {}


   public void setProperties(Properties pProperties) {
      iProperties = pProperties;
   }


   public void setDataset(Dataset pDataset) {
      iDataset = pDataset;
   }

   /**
    * Get a short description of the Operation.
    *
    * @return String
    */
   public String getDescription() {
      return "Creates the yeraly account statements";
   }
}
