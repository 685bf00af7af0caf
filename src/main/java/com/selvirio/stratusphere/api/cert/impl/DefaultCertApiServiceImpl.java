/*
 * Keeps an in-memory set of the X.509 certificates stored as files in a configured directory and
 * serves REST endpoints under apiCerts to list, add and delete them. init asks a file monitor over
 * the event bus to watch that directory and then runs reloadCerts, which rebuilds the set from
 * disk; onCertChange repeats the reload when a FileEvent aimed at this instance arrives. Reads of
 * the set take the read lock, while deletions and reloads take the write lock. Adding a
 * certificate only writes a file, and the set picks it up at the next reload.
 */
package com.selvirio.stratusphere.api.cert.impl;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.eventbus.Subscribe;
import com.selvirio.common.fam.FileEvent;
import com.selvirio.common.fam.MonitorFileEvent;
import com.selvirio.common.rest.api.AbstractRestServiceImpl;
import com.selvirio.stratusphere.api.cert.CertApiService;
import com.selvirio.stratusphere.api.cert.CertificateSummary;
import com.selvirio.stratusphere.session.AdminSessionRequired;
import com.selvirio.stratusphere.session.SessionRequired;
import com.selvirio.stratusphere.session.UiSessionRequired;
import com.trustednetworktech.common.security.CertUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@SessionRequired
@AdminSessionRequired
@UiSessionRequired
public class DefaultCertApiServiceImpl extends AbstractRestServiceImpl implements CertApiService {

	/**
	 * Scanned by reloadCerts and used as the target for new .crt files; when null the set stays
	 * empty and no monitoring is requested.
	 */
	private String clientCertificateDirectory;
	/**
	 * CertificateFile overrides neither equals nor hashCode, so entries compare by identity;
	 * reloadCerts clearing the set first is what keeps a file from appearing twice.
	 */
	private final Set<CertificateFile> authCertSet = new HashSet<>();
	private final ReadWriteLock authCertLock = new ReentrantReadWriteLock();

	public String getClientCertificateDirectory() {
		return clientCertificateDirectory;
	}

	public void setClientCertificateDirectory(String clientCertificateDirectory) {
		this.clientCertificateDirectory = clientCertificateDirectory;
	}

	@Override
	public Collection<X509Certificate> getApiCertificates() {
		authCertLock.readLock().lock();
		try {
			// Collections2.transform returns a lazy view, so it is copied while the read lock is
			// held, giving callers a snapshot they can use after unlocking.
			return new ArrayList<>(Collections2.transform(authCertSet, new Function<CertificateFile,X509Certificate>(){
				@Override
				public X509Certificate apply(CertificateFile f){
					return f.getCertificate();
				}
			}));
		} finally {
			authCertLock.readLock().unlock();
		}
	}

	@GET
	@Path("apiCerts")
	@Override
	public Response getApiCertificateSummaries() {
		authCertLock.readLock().lock();
		try {
			// Copying under the read lock stops a concurrent reload from clearing the set
			// mid-copy.
			List<CertificateSummary> certSummaries = new ArrayList<>(authCertSet.size());
			authCertSet.stream().forEach(cert->certSummaries.add(cert.getSummary()));
			return createResponse(certSummaries,Response.Status.OK);
		} finally {
			authCertLock.readLock().unlock();
		}
	}

	/**
	 * Deletes every entry whose certificate equals the argument, removing the entry only if its
	 * file was deleted; the result reflects the last match, so if two match and the second file
	 * delete fails it returns false. certificate must be non-null since it is dereferenced.
	 */
	@Override
	public boolean deleteApiCertificate(X509Certificate certificate) {
		boolean deleted = false;
		if (this.getLog().isTraceEnabled()){
			this.getLog().trace("Attempting to delete certificate: " + certificate.getSubjectX500Principal());
		}
		this.authCertLock.writeLock().lock();
		try {
			Iterator<CertificateFile> certIt = this.authCertSet.iterator();
			CertificateFile cf = null;
			while (certIt.hasNext()) {
				cf = certIt.next();
				if (certificate.equals(cf.getCertificate())) {
					if (this.getLog().isTraceEnabled()){
						this.getLog().trace("Found certificate, deleting " + cf.getFile());
					}
					// The file is removed before the entry, so a failed delete leaves the entry
					// and the set still mirrors the directory.
					deleted = cf.getFile().delete();
					if (deleted) {
						certIt.remove();
					} else {
						this.getLog().error("Failed to remove ceritifcate file " + cf.getFile());
					}
				}
			}
		} finally {
			this.authCertLock.writeLock().unlock();
		}
		return deleted;
	}

	/**
	 * Matches by summary ID: a match whose file is deleted gives 200 with true, a null or
	 * unmatched ID leaves validId false and gives 400, and a match whose file cannot be deleted
	 * gives 404.
	 */
	@DELETE
	@Path("apiCerts")
	@Override
	public Response deleteApiCertificate(String certificateId) {
		boolean deleted = false, validId=false;
		if (this.getLog().isTraceEnabled()){
			this.getLog().trace("Attempting to delete certificate ID: " + certificateId);
		}
		if (certificateId != null){
			this.authCertLock.writeLock().lock();
			try {
				Iterator<CertificateFile> certIt = this.authCertSet.iterator();
				CertificateFile cf = null;
				while (certIt.hasNext()) {
					cf = certIt.next();
					if (cf.getSummary().getId().equals(certificateId)) {
						if (this.getLog().isTraceEnabled()){
							this.getLog().trace("Found certificate, deleting " + cf.getFile());
						}
						validId = true;
						deleted = cf.getFile().delete();
						if (deleted) {
							certIt.remove();
						} else {
							this.getLog().error("Failed to remove ceritifcate file " + cf.getFile());
						}
					}
				}
			} finally {
				this.authCertLock.writeLock().unlock();
			}
		}
		if (this.getLog().isTraceEnabled()){
			this.getLog().trace("Cert {}, found {}, deleted {}", certificateId, validId, deleted);
		}
		return deleted? 
				createResponse(Boolean.TRUE,Response.Status.OK) :
				createErrorResponse(new RuntimeException("Failed to delete certificate"), 
						validId? Response.Status.NOT_FOUND : Response.Status.BAD_REQUEST);
	}

	/**
	 * Decodes the posted text, then overwrites the file of the first entry with the same summary
	 * ID (200) or creates a new file named by the ID, e.g. ID abc becomes abc.crt in the client
	 * certificate directory (201). The posted text itself is written; empty or undecodable text
	 * skips the write and returns an error response.
	 */
	@POST
	@Path("apiCerts")
	@Override
	public Response addApiCertificate(String certificateText) {
		boolean saved = false, updated =false, valid = false;
		if (this.getLog().isTraceEnabled()){
			this.getLog().trace("Adding/updating certificate: {}", certificateText);
		}
		if (StringUtils.isNotEmpty(certificateText)) {
			try {
				X509Certificate cert = CertUtil.decodeCertificate(certificateText);
				CertificateSummary summary = new CertificateSummary(cert);
				File certFile = null;
				// The read lock covers the lookup and the write, and is released in the inner
				// finally alongside closing the stream.
				this.authCertLock.readLock().lock();
				if (this.getLog().isTraceEnabled()){
					this.getLog().trace("Decoded cert with ID {}, seeing if existing", summary.getId());
				}
				OutputStream cos = null;
				try {
					Iterator<CertificateFile> certIt = this.authCertSet.iterator();
					CertificateFile cf = null;
					while (certIt.hasNext()) {
						cf = certIt.next();
						if (cf.getSummary().getId().equals(summary.getId())) {
							certFile = cf.getFile();
							updated = true;
							break;
						}
					}
					if (certFile == null) {
						certFile = new File(getClientCertificateDirectory(), summary.getId() + ".crt");
					}
					if (this.getLog().isTraceEnabled()){
						this.getLog().trace("Saving certificate in file {}, updating: {}", certFile, updated);
					}
					cos = new BufferedOutputStream(new FileOutputStream(certFile));
					IOUtils.write(certificateText, cos);
					// Set only after IOUtils.write returns, so a write failure leaves it false and
					// is logged by the inner catch.
					saved = true;
				} catch (IOException e) {
					this.getLog().warn("Failed to write new certificate file: " + certFile, e);
				} finally {
					if (cos != null) {
						IOUtils.closeQuietly(cos);
					}
					this.authCertLock.readLock().unlock();
				}
			} catch (CertificateException | IOException e) {
				this.getLog().warn("Failed to decode certificate text: " + certificateText);
			}
		}
		if (this.getLog().isTraceEnabled()){
			this.getLog().trace("Cert text {}, valid {}, saved {}, updated {}", certificateText, valid, saved, updated && saved);
		}
		return saved? 
				createResponse(Boolean.TRUE,updated?  Response.Status.OK : Response.Status.CREATED) :
				createErrorResponse(new RuntimeException("Failed to add  certificate"), 
						valid? Response.Status.BAD_REQUEST :  Response.Status.INTERNAL_SERVER_ERROR);
	}

	@Override
	public void destroy(){
		super.destroy();
	}
	
	/**
	 * Must run after the directory is set, since the monitor request and the first load both read
	 * it; the load runs even without an event bus.
	 */
	public void init(){
		// ask the file monitor to watch the certificate directory; changes come back as FileEvents
		if (this.getEventBus() != null && this.getClientCertificateDirectory() != null) {
			this.getEventBus().post(new MonitorFileEvent(this, this.getClientCertificateDirectory(), null));
		}
		reloadCerts();
	}
	
	/**
	 * Every FileEvent on the bus reaches this subscriber, so only those targeting this instance,
	 * as registered in init, trigger a reload.
	 */
	@Subscribe
	public void onCertChange(FileEvent evt){
		if (evt.getTarget() == this){
			this.reloadCerts();
		}
	}
	
	/**
	 * Clearing and rebuilding under the write lock means readers see either the old contents or
	 * the complete new ones, never a partial set.
	 */
	private void reloadCerts(){
		if (this.getLog().isTraceEnabled()){
			this.getLog().trace("Reloading auth certs");
		}
		this.authCertLock.writeLock().lock();
		try {
			this.authCertSet.clear();
			if (this.getClientCertificateDirectory()!=null) {
				if (this.getLog().isTraceEnabled()) {
					this.getLog().trace("Reloading certs in directory: {} ", this.getClientCertificateDirectory() );
				}
				// listFiles returns null when the path is not a readable directory, leaving the
				// set empty; the isFile check skips subdirectories.
				File [] childs = new File (this.getClientCertificateDirectory()).listFiles() ; 
				X509Certificate cert=  null;
				if (childs != null) {
					for  (File child : childs) {
						if (child.isFile()){
							if (this.getLog().isTraceEnabled() ){
								this.getLog().trace("Processing file: {}",  child );
							}
							FileInputStream fis = null ;
							try {
								// Assigning the stream inside the call lets the finally block
								// close it even when decoding throws; an undecodable file is
								// logged and skipped without stopping the loop.
								cert = CertUtil.decodeCertificate(fis = new FileInputStream (child));
								if (this.getLog().isTraceEnabled() ){
									this.getLog().trace("Loaded cert: " +  cert.getSubjectX500Principal() );
								}
								this.authCertSet.add(new CertificateFile(child,cert ));
							} catch (IOException | CertificateException e) {
								this.getLog().warn("Faild to load certificate "+child + ", will be ignored",e);
							} finally {
								if (fis!=null){
									IOUtils.closeQuietly(fis);
								}
							}
						}
					}
				}
			}
		} finally {
			this.authCertLock.writeLock().unlock();
		}
	}
}
