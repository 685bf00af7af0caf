package com.selvirio.common.db;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Creates transaction templates over the application's transaction manager.
 */
public class TransactionFactory {

	private PlatformTransactionManager transactionManager;

	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	/**
	 * @param readOnly Whether the transaction only reads.
	 * @return A template joining the current transaction or starting one.
	 */
	public TransactionTemplate getTransaction(boolean readOnly) {
		DefaultTransactionDefinition definition = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED);
		definition.setReadOnly(readOnly);
		return getTransaction(definition);
	}

	/**
	 * @param definition The transaction's properties.
	 * @return A template with those properties.
	 */
	public TransactionTemplate getTransaction(TransactionDefinition definition) {
		return new TransactionTemplate(transactionManager, definition);
	}
}
