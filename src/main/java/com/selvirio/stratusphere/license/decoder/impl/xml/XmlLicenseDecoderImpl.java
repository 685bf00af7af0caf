/*
 * Turns a license string, either raw XML or Base64 of it, into a License object by streaming the
 * XML through a SAX handler that fills fields as each element closes. An optional status file
 * switches on an extra preview product: init reads it and asks the event bus to watch it, and file
 * events re-read it. The handler only uses the preview flag when it builds the licensed product
 * set. famMonitoring records whether a file event has arrived; until one does, each decode
 * re-reads the file and asks for monitoring again.
 */
package com.selvirio.stratusphere.license.decoder.impl.xml;

import com.google.common.eventbus.Subscribe;
import com.selvirio.common.eventbus.EventBus;
import com.selvirio.common.fam.FileEvent;
import com.selvirio.common.fam.MonitorFileEvent;
import com.selvirio.stratusphere.license.AbstractStringLicenseDecoder;
import com.selvirio.stratusphere.model.license.License;
import com.selvirio.stratusphere.model.license.LicensedProducts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlLicenseDecoderImpl extends AbstractStringLicenseDecoder {

	/**
	 * Accepts only whole groups of four Base64 characters, with an optional padded final group;
	 * "QUJD" matches, while any XML fails because '<' is outside the alphabet.
	 */
	private static final Pattern BASE64_PATTERN = Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");

	private String previewStatusFile;
	/**
	 * Becomes true after the first matching file event and is never reset here; while false,
	 * readPreviewStatus re-posts the monitor request and license decoding re-reads the file.
	 */
	private final AtomicBoolean famMonitoring = new AtomicBoolean();
	/**
	 * Written by readPreviewStatus and read during decoding, which may happen on different
	 * threads, hence the atomic.
	 */
	private final AtomicBoolean previewLicenseAvailable = new AtomicBoolean();

	private EventBus eventBus;

	public void init() {
		// Monitoring needs both a bus and a non-empty path; without them the flag keeps its last
		// value and is only refreshed lazily during decoding.
		if(getEventBus() != null && StringUtils.isNotEmpty(getPreviewStatusFile())) {
			if(getLog().isTraceEnabled()) {
				getLog().trace("Starting monitoring of {}", getPreviewStatusFile());
			}

			// Read the current preview status before requesting file monitoring
			readPreviewStatus();

			// The monitor request names the directory and file separately, so the configured path
			// needs a parent directory.
			File monitorFile = new File(getPreviewStatusFile());
			getEventBus().post(new MonitorFileEvent(this, monitorFile.getParent(), monitorFile.getName()));
		}
	}

	@Subscribe
	public void onPreviewStatusFileChange(FileEvent evt) {
		// Make sure we explicitly own this
		if(evt.getTarget() == this && getPreviewStatusFile() != null && evt.getFile().getAbsolutePath().equals(getPreviewStatusFile())) {
			if(getLog().isTraceEnabled()) {
				getLog().trace("Received file event: {}, current preview status is: {}", evt, previewLicenseAvailable.get());
			}

			famMonitoring.set(Boolean.TRUE);
			// Make sure to read again to update the value
			readPreviewStatus();
		}
	}

	/**
	 * Synchronized so a file event and a decode cannot interleave their reads. A missing file or a
	 * read error both clear the flag; only file content that trims to exactly "1" sets it.
	 */
	private synchronized void readPreviewStatus() {
		if(getPreviewStatusFile() != null) {
			File monitorFile = new File(getPreviewStatusFile());
			if(monitorFile.isFile()) {
				try {
					previewLicenseAvailable.set(StringUtils.trim(FileUtils.readFileToString(monitorFile)).equals("1"));
				} catch(IOException e) {
					if(getLog().isWarnEnabled()) {
						getLog().warn("Error reading preview status file" + getPreviewStatusFile(), e);
					}
					previewLicenseAvailable.set(Boolean.FALSE);
				}
			} else {
				if(getLog().isWarnEnabled()) {
					getLog().warn("Received update on preview status file {} but is no longer readable, disabling", getPreviewStatusFile());
				}
				previewLicenseAvailable.set(Boolean.FALSE);
			}

			if(!famMonitoring.get()) {
				getEventBus().post(new MonitorFileEvent(this, monitorFile.getParent(), monitorFile.getName()));
			}

			if(getLog().isTraceEnabled()) {
				getLog().trace("New preview availability status is: {}", previewLicenseAvailable);
			}
		}
	}

	/**
	 * Only detaches from the bus; any monitor request already posted is not withdrawn here.
	 */
	public void destroy() {
		if(getEventBus() != null) {
			getEventBus().unregister(this);
		}
	}

	public String getPreviewStatusFile() {
		return previewStatusFile;
	}

	public void setPreviewStatusFile(String previewStatusFile) {
		this.previewStatusFile = previewStatusFile;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	/**
	 * Unregisters from the previous bus first so events from it stop reaching this instance;
	 * passing null just detaches.
	 */
	public void setEventBus(EventBus eventBus) {
		if(this.eventBus != null) {
			if(getLog().isTraceEnabled()) {
				getLog().trace("De-registering from existing event bus: {}", this.eventBus);
			}
			this.eventBus.unregister(this);
		}

		this.eventBus = eventBus;
		if(this.eventBus != null) {
			if(getLog().isTraceEnabled()) {
				getLog().trace("Registering to event bus {}", eventBus);
			}
			this.eventBus.register(this);
		}
	}

	@Override
	protected License decodeLicenseImpl(String encodedType) {
		String licenseXml = null;

		if(StringUtils.isEmpty(encodedType))
			throw new IllegalArgumentException("Encoded license not defined");

		if(getLog().isDebugEnabled()) {
			getLog().debug("Attempting to decode: " + encodedType);
		}

		if(BASE64_PATTERN.matcher(encodedType).matches()) {
			// Assume base64
			if(getLog().isTraceEnabled()) {
				getLog().trace("Data appears to be base64 encoded..");
			}
			licenseXml = new String(Base64.decodeBase64(encodedType), StandardCharsets.UTF_8);
		} else {
			licenseXml = encodedType;
		}

		try {
			return decodeXmlLicense(licenseXml);
		} catch(IOException | ParserConfigurationException | SAXException e) {
			throw new IllegalArgumentException("Failed to decode license XML", e);
		}
	}

	private License decodeXmlLicense(final String xml) throws SAXException, ParserConfigurationException, IOException {
		final License license = new License();

		if(getLog().isTraceEnabled()) {
			getLog().trace("Decoding: " + xml);
		}

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser saxParser = factory.newSAXParser();

		// The handler writes straight into the final License, so fields not present in the XML
		// keep whatever defaults License gives them.
		saxParser.parse(new ByteArrayInputStream(xml.getBytes()), new DefaultHandler() {
			StringBuffer charBuf = null;

			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
				// SAX may deliver one element's text over several calls, so pieces are appended
				// until the end tag.
				charBuf.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if(getLog().isTraceEnabled()) {
					getLog().trace("End element " + qName + ", text value: " + charBuf);
				}
				// The buffer holds text since the most recent start tag, so only leaf elements
				// carry meaningful values; element names not listed below are ignored.
				String elementValue = StringUtils.trim(charBuf.toString());
				switch(qName) {
				case "organization":
					license.setOrganization(elementValue);
					break;
				case "contactName":
					license.setContactName(elementValue);
					break;
				case "contactEmail":
					license.setContactEmail(elementValue);
					break;
				case "contactNumber":
					license.setContactNumber(elementValue);
					break;
				case "maxNetworkStations":
					license.setMaximumNumberOfGateways(Integer.parseInt(elementValue));
					break;
				case "maxCidKeys":
					license.setMaximumNumberOfDrivers(Integer.parseInt(elementValue));
					break;
				case "maxUsers":
					license.setMaximumNumberOfUsers(Integer.parseInt(elementValue));
					break;
				case "expiresAt":
					// These timestamps are in seconds, so 1000 becomes 1,000,000 milliseconds for
					// Date.
					license.setEndDate(new Date(Long.parseLong(elementValue) * 1000L));
					break;
				case "supportExpiresAt":
					license.setSupportEndDate(new Date(Long.parseLong(elementValue) * 1000L));
					break;
				case "featureSet":
					// Each flag is one bit; for example 18 is 16 + 2, which sets evaluation and
					// user-limit enforcement and leaves the others false.
					int featureSetValue = Integer.parseInt(elementValue);
					license.setDriverLimitEnforced((featureSetValue & LicenseUtil.ENFORCE_DRIVER_LIMIT_FEATURE_BIT_VALUE) == LicenseUtil.ENFORCE_DRIVER_LIMIT_FEATURE_BIT_VALUE);
					license.setUserLimitEnforced((featureSetValue & LicenseUtil.ENFORCE_USER_LIMIT_FEATURE_BIT_VALUE) == LicenseUtil.ENFORCE_USER_LIMIT_FEATURE_BIT_VALUE);
					license.setCustomReportsAllowed((featureSetValue & LicenseUtil.CUSTOM_REPORTS_ENABLED_FEATURE_BIT_VALUE) == LicenseUtil.CUSTOM_REPORTS_ENABLED_FEATURE_BIT_VALUE);
					license.setAdditionalDirectoriesAllowed((featureSetValue & LicenseUtil.ADDITIONAL_DIRECTORIES_ENABLED_FEATURE_BIT_VALUE) == LicenseUtil.ADDITIONAL_DIRECTORIES_ENABLED_FEATURE_BIT_VALUE);
					license.setEvaluation((featureSetValue & LicenseUtil.EVALUATION_FEATURE_BIT_VALUE) == LicenseUtil.EVALUATION_FEATURE_BIT_VALUE);
					license.setResellable((featureSetValue & LicenseUtil.RESELLABLE_FEATURE_BIT_VALUE) == LicenseUtil.RESELLABLE_FEATURE_BIT_VALUE);
					license.setApiOnly((featureSetValue & LicenseUtil.API_FEATURE_BIT_VALUE) == LicenseUtil.API_FEATURE_BIT_VALUE);
					license.setConcurrent((featureSetValue & LicenseUtil.CONCURRENT_FEATURE_BIT_VALUE) == LicenseUtil.CONCURRENT_FEATURE_BIT_VALUE);
					license.setAwsMarketplace((featureSetValue & LicenseUtil.AWS_FEATURE_BIT_VALUE) == LicenseUtil.AWS_FEATURE_BIT_VALUE);
					break;
				case "licensedProducts":
					// Bit n of the value selects the product whose id is n; 5 (binary 101) selects
					// ids 0 and 2.
					LicensedProducts allProducts[] = LicensedProducts.values();
					Set<LicensedProducts> productSet = new HashSet<LicensedProducts>(allProducts.length);

					int licensedProductsValue = Integer.parseInt(elementValue);
					for(LicensedProducts prod : allProducts) {
						if((licensedProductsValue & (1 << prod.getProductId())) > 0) {
							productSet.add(prod);
						}
					}

					if(!famMonitoring.get()) {
						// If we aren't monitoring, read this value from disk each time we parse the license
						readPreviewStatus();
					}

					// Preview is only granted on top of a license that already includes the
					// diagnostics product.
					if(previewLicenseAvailable.get()) {
						// Preview is enabled only alongside diagnostics
						if(productSet.contains(LicensedProducts.STRATUSPHERE_DIAGNOSTICS)) {
							productSet.add(LicensedProducts.STRATUSPHERE_PREVIEW);
						}
					}

					license.setLicensedProducts(productSet);
					break;
				case "concurrent1Threshold":
					license.setConcurrentStage1ThresholdDays(Integer.parseInt(elementValue));
					break;
				case "concurrent2Threshold":
					license.setConcurrentStage2ThresholdDays(Integer.parseInt(elementValue));
					break;
				}
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				// Starting a fresh buffer here is what keeps each leaf element's text separate
				// from its siblings.
				charBuf = new StringBuffer();
				if(getLog().isTraceEnabled()) {
					getLog().trace("Start element " + qName + ", attributes value: " + attributes.toString());
				}
				// The id attribute is used as an index into LicensedProducts.values(), and
				// expiresAt is passed to Date unchanged as milliseconds, unlike the element-level
				// dates.
				if("product".equals(qName)) {
					int prodId = Integer.parseInt(attributes.getValue("id"));
					LicensedProducts prod = LicensedProducts.values()[prodId];
					Long expiry = Long.parseLong(attributes.getValue("expiresAt"));
					Date expiryDate = new Date(expiry.longValue());
					license.getProductExpirationDates().put(prod, expiryDate);
				}
			}
		});

		return license;
	}

	/**
	 * Each constant is a distinct power of two, so the masks in endElement test independent bits
	 * of the featureSet value.
	 */
	private class LicenseUtil {
		public static final int AWS_FEATURE_BIT_VALUE = 256;

		public static final int CONCURRENT_FEATURE_BIT_VALUE = 128;

		public static final int API_FEATURE_BIT_VALUE = 64;

		public static final int RESELLABLE_FEATURE_BIT_VALUE = 32;

		public static final int EVALUATION_FEATURE_BIT_VALUE = 16;

		public static final int ADDITIONAL_DIRECTORIES_ENABLED_FEATURE_BIT_VALUE = 8;

		public static final int CUSTOM_REPORTS_ENABLED_FEATURE_BIT_VALUE = 4;

		public static final int ENFORCE_USER_LIMIT_FEATURE_BIT_VALUE = 2;

		public static final int ENFORCE_DRIVER_LIMIT_FEATURE_BIT_VALUE = 1;
	}
}
