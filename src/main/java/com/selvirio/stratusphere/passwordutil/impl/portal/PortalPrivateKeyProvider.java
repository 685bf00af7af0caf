/*
 * Loads the RSA private key for the caching base class from the portal database, parsing a PEM key
 * pair stored as text, and drops the cached key when a change event arrives for the watched table.
 * Setting the event bus registers the instance so Guava's @Subscribe handler receives events, and
 * destroy unregisters it. Database access needs both the transaction and template factories;
 * without either, or when the stored text is empty or fails to decode, the load returns null.
 */
package com.selvirio.stratusphere.passwordutil.impl.portal;

import com.google.common.eventbus.Subscribe;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.db.infoprovider.DatabaseTableChangeEvent;
import com.selvirio.common.eventbus.EventBus;
import com.selvirio.stratusphere.passwordutil.impl.AbstractCachingPrivateKeyProvider;

import java.io.IOException;
import java.io.StringReader;
import java.security.PrivateKey;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * A PrivateKeyProvider that pulls the private key from a portal database.
 *
 */
public class PortalPrivateKeyProvider extends AbstractCachingPrivateKeyProvider {

    private TransactionFactory transactionFactory;

    private TemplateFactory templateFactory;

    private EventBus eventBus;

    public EventBus getEventBus() {
        return eventBus;
    }

    public void setEventBus(EventBus eventBus) {

        // Unregistering from the previous bus first keeps the instance subscribed to at most one
        // bus; passing null just detaches it.
        if (this.eventBus != null) {
            this.eventBus.unregister(this);
        }

        this.eventBus = eventBus;

        if (this.eventBus != null) {
            this.eventBus.register(this);
        }
    }

    public TemplateFactory getTemplateFactory() {
        return templateFactory;
    }

    public void setTemplateFactory(TemplateFactory templateFactory) {
        this.templateFactory = templateFactory;
    }

    public TransactionFactory getTransactionFactory() {
        return transactionFactory;
    }

    public void setTransactionFactory(TransactionFactory transactionFactory) {
        this.transactionFactory = transactionFactory;
    }

    @Override
    protected PrivateKey getPrivateKeyImpl() {
        if (getLog().isDebugEnabled()) {
            getLog().debug("Initializing private key");
        }

        PrivateKey key = null;

        // Missing factories yield null, which the base class's cache refuses to store, so
        // getPrivateKey fails rather than returning null.
        if ((getTransactionFactory() != null) && (getTemplateFactory() != null)) {
            key = getTransactionFactory().getTransaction(true)
                    .execute(new TransactionCallback<PrivateKey>() {
                        @Override
                        public PrivateKey doInTransaction(TransactionStatus status) {
                            PrivateKey privKey = null;

                            // Spring's queryForObject expects exactly one row; zero or several
                            // rows throw, failing the transaction callback and the key load.
                            String privKeyString = getTemplateFactory().createJdbcTemplate(ConnectionType.READONLY)
                                    .queryForObject("select activationkey from tnt_config.portalbase", String.class);

                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Read privKeyString, length: " + StringUtils.length(privKeyString));
                            }

                            if (StringUtils.isNotEmpty(privKeyString)) {
                                try {
                                    // The cast accepts only a PEM block parsed as a key pair; any
                                    // other object type fails with ClassCastException, which the
                                    // IOException handler does not catch.
                                    PEMKeyPair keyPair = (PEMKeyPair) new PEMParser(new StringReader(privKeyString)).readObject();

                                    if (getLog().isTraceEnabled()) {
                                        getLog().trace("Read PEMKeyPair: {}", keyPair);
                                    }

                                    // Converts the parsed pair to JCA keys and keeps only the
                                    // private half.
                                    privKey = new JcaPEMKeyConverter().getKeyPair(keyPair).getPrivate();
                                } catch (IOException e) {
                                    // A decode failure is logged and leaves privKey null rather
                                    // than propagating.
                                    getLog().error("Failed to decode private key", e);
                                }

                            }

                            if (getLog().isTraceEnabled()) {
                                getLog().trace("Decoded private key: "
                                        + (privKey != null ? privKey.getAlgorithm() : null));
                            }

                            return privKey;
                        }
                    });
        } else {
            getLog().warn("TransactionFactory or TemplateFactory unavailable, key not available");
        }

        return key;
    }

    @Subscribe
    public void onDatabaseTableChangedEvent(DatabaseTableChangeEvent e) {
        // Only this table name triggers invalidation; every other table change is ignored.
        if (e.getTableName().equals("tnt_config.globaloptions")) {
            if (getLog().isTraceEnabled()) {
                getLog().trace("Invalidating cache on change to tnt_config.globaloptions");
            }

            // Drops the cached key, so the next getPrivateKey runs getPrivateKeyImpl again and
            // rereads the database.
            invalidateCache();
        }

    }

    public void init() {

    }

    public void destroy() {
        // Without this the bus would keep a reference to the instance and keep delivering events
        // to it.
        if (getEventBus() != null) {
            getEventBus().unregister(this);
        }
    }

}
