/*
 * Maps a row of grf_bank_upload (id, status, document-store location and document id) and
 * downloads the file that the row points to. getFileStream logs in through the inherited
 * httpLogin, builds a URL from the DOCSTORE_BASE configuration value, the row's location, its doc
 * id and the session id, opens it and keeps the stream for later calls. close closes that stream
 * and logs out, so the object should be closed once the file is read. Equality and hash code use
 * the id, status and location, not the doc id or the stream.
 */
package nl.lanmenix.jobs.finfact.model;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import nl.buildersenperformers.xam.engine.OperationException;
import nl.lanmenix.jobs.CheyenneLogin;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

@Entity
@Table(name = "grf_bank_upload")
public class BankUpload extends CheyenneLogin implements Closeable {

    private static Logger log4j = Log4jUtil.createLogger();
    @Id
    @Column(name = "bank_upload_id")
    private int bankUploadId;
    @Column(name = "status")
    private int status;
    @Column(name = "docstore_loc")
    private String docstoreLoc;
    @Column(name = "doc_id")
    private int docId;

    /**
     * Holds the download stream. It stays null until getFileStream succeeds and is closed by
     * close.
     */
    private InputStream iStream = null;

    public int getBankUploadId() {
        return bankUploadId;
    }
    public void setBankUploadId(int pBankUploadId) {
        this.bankUploadId = pBankUploadId;
    }

    public int getStatus() {
        return status;
    }
    public void setStatus(int pStatus) {
        status = pStatus;
    }

    public String getDocstoreLoc() {
        return docstoreLoc;
    }
    public void setDocstoreLoc(String pDocstoreLoc) {
        this.docstoreLoc = pDocstoreLoc;
    }

    public int getDocId() {
        return docId;
    }
    public void setDocId(int pDocId) {
        this.docId = pDocId;
    }

    @Override
    public String toString() {
        return "BankUpload [bankUploadId=" + bankUploadId + ", status=" + status + ", docstoreLoc=" + docstoreLoc + "]";
    }

    /**
     * The hash code uses the same three fields as equals, so equal objects get equal hashes. For
     * example, id 1, null location and status 0 give ((31 + 1) × 31 + 0) × 31 + 0 = 30752.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + bankUploadId;
        result = prime * result + ((docstoreLoc == null) ? 0 : docstoreLoc.hashCode());
        result = prime * result + status;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means an instance of a subclass never equals a BankUpload, even
        // with the same fields.
        if (getClass() != obj.getClass())
            return false;
        BankUpload other = (BankUpload) obj;
        if (bankUploadId != other.bankUploadId)
            return false;
        if (docstoreLoc == null) {
            if (other.docstoreLoc != null)
                return false;
        } else if (!docstoreLoc.equals(other.docstoreLoc))
            return false;
        if (status != other.status)
            return false;
        return true;
    }

    /**
     * Downloads on the first call only. Later calls return the same stream object without logging
     * in again.
     */
    public InputStream getFileStream() throws OperationException {
        if (this.iStream == null) {
            // need to download the file in the stream
            httpLogin();
            // now get the stream
            String lDocstoreBase = ConfigurationProperties.get().get("DOCSTORE_BASE");
            // docstoreLoc is appended as it stands, so any separator between base and location
            // must come from one of the two values.
            String lUrl = lDocstoreBase + this.getDocstoreLoc();
            // A query string is started here, so docstoreLoc must not already contain one.
            lUrl = lUrl + "?P_DOC_ID=" + this.getDocId();
            lUrl = lUrl + "&sid=" + this.getSession();
            // the session id is masked in the log
            if (log4j.isDebugEnabled())
                log4j.debug("Get doc for url " + lUrl.replace("&sid=" + this.getSession(), "&sid=***"));
            try {
                // A malformed URL throws MalformedURLException, which is an IOException and so is
                // caught below.
                URL lDocLoc = new URL(lUrl);
                this.iStream = lDocLoc.openStream();
            } catch (IOException e) {
                // When the open fails, iStream stays null, so a later call logs in and tries
                // again.
                log4j.error("Could not get file", e);
                throw new OperationException(e);
            }
        }
        return this.iStream;
    }

    @Override
    public void close() throws IOException {
        try {
            IOUtil.close(iStream);
            this.httpLogout();
        } catch (OperationException e) {
            log4j.error("Coud not close", e);
        }
    }

}
