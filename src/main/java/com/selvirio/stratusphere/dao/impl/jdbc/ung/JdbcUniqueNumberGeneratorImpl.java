/*
 * Draws secure random nonzero integers below a configured bound and checks a candidate against one
 * column of one table, so a number can be kept only when no row already holds it. getNumberImpl
 * produces candidates and isNumberUnique runs a read-only count query inside a transaction from
 * the transaction factory. The table, column and both factories are set through setters and must
 * all be present before any uniqueness check. getListeningExecutorService picks where work runs,
 * based on whether the calling thread has transaction synchronization active.
 */
package com.selvirio.stratusphere.dao.impl.jdbc.ung;

import java.sql.Types;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.ung.AbstractUniqueNumberGeneratorImpl;
import com.trustednetworktech.common.security.SecurityUtil;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Generates unique random Integers for use as database number columns.
 */
public class JdbcUniqueNumberGeneratorImpl extends AbstractUniqueNumberGeneratorImpl<Integer> {

    private String tableName;

    private String columnName;

    /**
     * Exclusive upper bound for generated numbers, so results fall in 1 to maxValue - 1.
     */
    private int maxValue;

    /**
     * Source of the transaction each uniqueness query runs in; it is checked for null along with
     * the other dependencies before any query.
     */
    private TransactionFactory transactionFatory;

    private TemplateFactory templateFactory;

    /**
     * @return the transactionFatory
     */
    public TransactionFactory getTransactionFatory() {
        return this.transactionFatory;
    }

    /**
     * @param transactionFatory the transactionFatory to set
     */
    public void setTransactionFatory(TransactionFactory transactionFatory) {
        this.transactionFatory = transactionFatory;
    }

    /**
     * @return the templateFactory
     */
    public TemplateFactory getTemplateFactory() {
        return this.templateFactory;
    }

    /**
     * @param templateFactory the templateFactory to set
     */
    public void setTemplateFactory(TemplateFactory templateFactory) {
        this.templateFactory = templateFactory;
    }

    /**
     * @return the tableName
     */
    public String getTableName() {
        return this.tableName;
    }

    /**
     * @param tableName the tableName to set
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * @return the columnName
     */
    public String getColumnName() {
        return this.columnName;
    }

    /**
     * @param columnName the columnName to set
     */
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /**
     * @return the maxValue
     */
    public int getMaxValue() {
        return this.maxValue;
    }

    /**
     * @param maxValue the maxValue to set
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    protected Integer getNumberImpl() {
        // Starting at zero forces the loop to draw at least once.
        Integer randValue = new Integer(0);

        // this ensures that zero is never returned
        while (randValue.intValue() == 0) {
            // nextInt(maxValue) yields 0 to maxValue - 1 and rejects a bound below 1. With
            // maxValue 10, a draw of 0 is retried and a draw of 7 is returned. A nonzero draw
            // needs maxValue of at least 2.
            randValue = new Integer(SecurityUtil.SECURE_RANDOM.nextInt(getMaxValue()));
        }
        return randValue;
    }

    public ListeningExecutorService getListeningExecutorService() {
        if (getLog().isTraceEnabled()) {
            getLog().trace(
                    "Getting ListeningExecutorService, active transaction: "
                            + TransactionSynchronizationManager.isSynchronizationActive());
        }
        // If transactional, use a direct executor
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            return MoreExecutors.newDirectExecutorService();
        } else {
            return super.getListeningScheduledExecutorServiceFactory()
                    .getListeningScheduledExecutorService();
        }
    }

    @Override
    protected boolean isNumberUnique(final Integer num) {
        // The non-short-circuit | evaluates all four getters, and any null one stops the check.
        if ((getTransactionFatory() == null) | getTemplateFactory() == null | getTableName() == null
                | getColumnName() == null) {
            throw new IllegalStateException("Cannot check number uniqueness, dependencies not met");
        }

        if (getLog().isTraceEnabled()) {
            getLog().trace(
                    "Checking if number " + num + " is unique for column "
                            + getColumnName() + " in table " + getTableName());
        }

        return getTransactionFatory().getTransaction(true).execute(
                new TransactionCallback<Boolean>() {
                    @Override
                    public Boolean doInTransaction(TransactionStatus ts) {
                        // The table and column names are spliced into the SQL text, while the
                        // candidate is bound as an INTEGER parameter. The database evaluates
                        // count(*) = 0 to a boolean, so the result is true only when no row has
                        // that value.
                        return getTemplateFactory().createJdbcTemplate(
                                ConnectionType.READONLY).queryForObject(
                                "select (count(*) = 0) from " + getTableName() + " where "
                                        + getColumnName() + " = ?", new Object[] { num },
                                new int[] { Types.INTEGER }, Boolean.class);
                    }
                });

    }

}
