/*
 * Base for JDBC DAOs: each get, getAll, count, delete or update is submitted as a Callable and
 * runs inside a transaction from the TransactionFactory. Reads use a read-only transaction and a
 * READONLY template, and writes use a writable transaction and a STANDARD template. Inside active
 * Spring transaction synchronization, work runs on the calling thread, otherwise on the executor
 * from the injected factory. The postGet and postDelete hooks let subclasses react to each read or
 * delete. It also filters event-bus table-change events by getTableNames, runs a hook and reposts
 * them as DAO change events. Helpers build WHERE clauses from parameters.
 */
package com.selvirio.stratusphere.dao.impl.jdbc;

import com.google.common.collect.Sets;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.selvirio.common.db.ConnectionType;
import com.selvirio.common.db.DatabaseDaoChangeEvent;
import com.selvirio.common.db.TemplateFactory;
import com.selvirio.common.db.TransactionFactory;
import com.selvirio.common.db.infoprovider.DatabaseTableChangeEvent;
import com.selvirio.common.eventbus.AbstractEventBusUser;
import com.selvirio.common.executorservice.ListeningScheduledExecutorServiceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public abstract class AbstractJdbcDaoImpl<T> extends AbstractEventBusUser {
	
	/**
	 * A direct executor runs the task in the submitting thread before submit returns, so work
	 * stays on the thread that holds the transaction's synchronization state.
	 */
	private final static ListeningExecutorService DIRECT_EXECUTOR = MoreExecutors.newDirectExecutorService();
	private TemplateFactory templateFactory;
	private TransactionFactory transactionFactory;
	private ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory;
	
	public ListeningScheduledExecutorServiceFactory getListeningScheduledExecutorServiceFactory() {
		return listeningScheduledExecutorServiceFactory;
	}

	public void setListeningScheduledExecutorServiceFactory(ListeningScheduledExecutorServiceFactory listeningScheduledExecutorServiceFactory) {
		this.listeningScheduledExecutorServiceFactory = listeningScheduledExecutorServiceFactory;
	}

	@Deprecated
	protected String getTableName() {
    	return null;
    }
    
    /**
     * The default wraps the single deprecated table name; a null result makes databaseTableChanged
     * ignore every event.
     */
    protected Set<String> getTableNames() {
    	String tableName = getTableName();
    	return tableName != null ? Sets.newHashSet(tableName) : null;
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
    
    protected JdbcTemplate getJdbcTemplate(boolean readOnly) {
    	return getTemplateFactory().createJdbcTemplate(readOnly ? ConnectionType.READONLY : ConnectionType.STANDARD);
    }
    
    protected void databaseTableChangedImpl(DatabaseTableChangeEvent event) {}
    
    protected boolean isSupportsDeepObjects() {
    	return false;
    }
    
    protected ListeningExecutorService getLocalListeningExecutorService() {
    	if (getLog().isTraceEnabled()) {
    		getLog().trace("Getting ListeningExecutorService, active transaction: " + TransactionSynchronizationManager.isSynchronizationActive());
    	}
    	
    	// Spring keeps transaction synchronization per thread, so inside an active transaction the
    	// work must stay on this thread to join it.
    	return TransactionSynchronizationManager.isSynchronizationActive() ? DIRECT_EXECUTOR : getListeningScheduledExecutorServiceFactory().getListeningScheduledExecutorService(); 
    }
    
    @Subscribe
    @AllowConcurrentEvents
    public final void databaseTableChanged(DatabaseTableChangeEvent event) {
    	// Events for tables this DAO does not list are dropped without running the hook or
    	// reposting.
    	if (getTableNames() != null && getTableNames().contains(event.getTableName())) {
	    	if (getLog().isTraceEnabled()) {
	    		getLog().trace("Firing: " + event);
	    	}
	    	databaseTableChangedImpl(event);
	    	if (getEventBus() != null) {
	    		// Posted after the subclass hook, so any cache clearing in the hook has already
	    		// happened when the DAO event goes out.
	    		getEventBus().post(new DatabaseDaoChangeEvent(this, event.getChanges()));
	    	}
    	}
    }
    
    /**
     * Appends one condition, joined to earlier ones with AND; each placeholder adds one entry to
     * queryArgs and one to argTypes, so the two lists stay index-aligned.
     */
    protected void appendQueryArgs(StringBuffer buf, List<Object> queryArgs, List<Integer> argTypes, String column, Set<?> values, Integer type, boolean exactMatch) {
		
    	if (getLog().isTraceEnabled()) {
    		getLog().trace("Appending column {}, values {}, type {}, exact match {}",
    				column, values, type, exactMatch);
    	}
    	
		if (buf.length() > 0) {
			buf.append(" AND ");
		}
		buf.append(column);
		
		if (type != null) {
			// One value gives an equality or ilike test; for example column name with {"ab"} and
			// exactMatch false appends "name ilike ?" with argument "ab".
			if (values.size() == 1) {
				
				Object value = values.iterator().next(); 
				
				if (exactMatch) {
					buf.append(" = ?");
				}
				else {
					if (value instanceof String) {
						buf.append(" ilike ?");
					}
					else {
						// Case-insensitive matching is only built for strings.
						throw new IllegalArgumentException(value.getClass().getName() + " is not a string, cannot do case-insensitive match");
					}
				}
				queryArgs.add(exactMatch ? value : value.toString());
				argTypes.add(type);
			}
			else {
				// Several values give an IN list, for example {1, 2, 3} becomes "col IN (?, ?, ?)"
				// with three arguments of the same type.
				buf.append(" IN (");
				Iterator valueIt = values.iterator();
				for (int i = 0; valueIt.hasNext(); i++) { 
					if (i > 0) {
						buf.append(", ");
					}
					buf.append("?");
					queryArgs.add(valueIt.next());
					argTypes.add(type);
				}
				buf.append(")");
			}
		}
	}
	
	protected JdbcQueryArguments getQueryArguments(Collection<JdbcQueryParameter> params) {
		if (getLog().isTraceEnabled()) {
			getLog().trace("Generating query args, params {}", params);
		}
		StringBuffer whereClause = new StringBuffer();
		List<Object> queryArgs = new ArrayList<Object>();
		List<Integer> argTypes = new ArrayList<Integer>();
		if (params != null) {
			for (JdbcQueryParameter param : params) {
				appendQueryArgs(whereClause, queryArgs, argTypes, 
						param.getColumn(), param.getValues(), param.getSqlType(), 
						param.isExactMatch());
			}
		}
		JdbcQueryArguments args = new JdbcQueryArguments();
		// Null rather than an empty string when no parameter added a condition.
		args.setWhereClause(whereClause.length() > 0 ? whereClause.toString() : null);
		args.setParameters(queryArgs);
		args.setParameterTypes(argTypes);
		return args;
	}
	
	protected RowMapper<T> getRowMapper(boolean deep) {
		// Subclasses that claim deep-object support should override this; otherwise the flag is
		// ignored with a warning.
		if (isSupportsDeepObjects()) {
			getLog().warn("getRowMapper(deep) not overridden, returning default behavior");
		}
		return getRowMapper();
	}
    
	protected abstract RowMapper<T> getRowMapper();
	
	protected void checkListeningExecutorService() {
		// Checked before any logging or submission, so a missing executor fails fast on the
		// caller's thread.
		if (getLocalListeningExecutorService() == null) {
			throw new IllegalStateException("ListeningScheduledExecutorService not available");
		}
	}
    
    protected void postGet(T obj) {}
    
    protected void postDelete(int deleteCount) {}
    
    /**
     * Retrieves an object of type T, using provided JDBC query.  Transaction will be read-only.
     */
	protected ListenableFuture<T> get(final String query, final Object[] args, final int[] argTypes) {
        // Deep mapping is requested by default.
        return get(query, args, argTypes, true);
    }
	
	/**
     * Retrieves an object of type T, using provided JDBC query.  Transaction will be read-only.
     */
	
	protected ListenableFuture<T> get(final String query, final Object[] args, final int[] argTypes, final boolean deep) {
		checkListeningExecutorService();
		
		if (getLog().isTraceEnabled()) {
			getLog().trace("Get object (pre) via query " + query
					+ ", args = " + (args != null ? ArrayUtils.toString(args) : null)
					+ ", types = " + (argTypes != null ? ArrayUtils.toString(argTypes) : null));
		}
		
		// The future completes with the mapped object, or null when no row matched; failures
		// surface through the future.
		return getLocalListeningExecutorService().submit(new Callable<T>() {
			
			@Override
			public T call() throws Exception {
				return getTransactionFactory().getTransaction(true).execute(new TransactionCallback<T>() {
			        @Override
			        public T doInTransaction(TransactionStatus status) {
			        	T obj = null;
			        	try {
				        	if (getLog().isTraceEnabled()) {
				    			getLog().trace("Get object (actual) via query " + query
				    					+ ", args = " + (args != null ? ArrayUtils.toString(args) : null)
				    					+ ", types = " + (argTypes != null ? ArrayUtils.toString(argTypes) : null));
				    		}
				            // queryForObject reports zero or several rows as
				            // IncorrectResultSizeDataAccessException, handled by the first catch
				            // rather than the generic one.
				            obj = getJdbcTemplate(true).queryForObject(query, args, argTypes, getRowMapper(deep));
				            if (obj != null) {
				            	// postGet runs inside the read transaction, before the future
				            	// completes.
				            	postGet(obj);
				            }
			        	}
			        	catch (IncorrectResultSizeDataAccessException e) {
			        		//no rows means null, any other size is rethrown
			        		if (e.getActualSize() != 0) {
			        			// Several rows are rethrown from this catch block, so the generic
			        			// catch below does not log them.
			        			throw e;
			        		}
			        	}
			        	catch (Exception e) {
			        		getLog().error("get() failed", e);
			        		throw e;
			        	}
			        	return obj;
			        }
			    });
			}
		
		});
		
	}
	
	/**
	 * Delete object(s) matching the provided JDBC statement.  Transaction will be writable.
	 */
	protected ListenableFuture<Integer> delete(final String stmt, final Object[] args, final int[] argTypes) {
		
		checkListeningExecutorService();
		
		if (getLog().isTraceEnabled()) {
			getLog().trace("Delete objects (pre) via query " + stmt
					+ ", args = " + (args != null ? ArrayUtils.toString(args) : null)
					+ ", types = " + (argTypes != null ? ArrayUtils.toString(argTypes) : null));
		}
		
		return getLocalListeningExecutorService().submit(new Callable<Integer>() {
			
			@Override
			public Integer call() throws Exception {
				return getTransactionFactory().getTransaction(false).execute(new TransactionCallback<Integer>() {
			        @Override
			        public Integer doInTransaction(TransactionStatus status) {
			        	int deleteCount = 0;
			        	try {
				        	if (getLog().isTraceEnabled()) {
				    			getLog().trace("Delete objects (actual) via query " + stmt
				    					+ ", args = " + (args != null ? ArrayUtils.toString(args) : null)
				    					+ ", types = " + (argTypes != null ? ArrayUtils.toString(argTypes) : null));
				    		}
				            // Returns the number of affected rows; postDelete runs inside the
				            // writable transaction, before it commits.
				            deleteCount = getJdbcTemplate(false).update(stmt, args, argTypes);
				            postDelete(deleteCount);
			        	}
			        	catch (Exception e) {
			        		getLog().error("delete() failed", e);
			        		throw e;
			        	}
			        	return deleteCount;
			        }
			    });
			}
			
		});
	}
	
	/**
	 * Perform a user-supplied operation in a writable transaction.
	 * @return The result of the updateCallback.
	 */
	protected ListenableFuture<T> update(final TransactionCallback<T> updateCallback) {
		checkListeningExecutorService();
		
		if (getLog().isTraceEnabled()) {
			getLog().trace("Updating (pre) via callback: " + updateCallback);
		}
				
		return getLocalListeningExecutorService().submit(new Callable<T>() {
			
			@Override
			public T call() throws Exception {
				try {
		        	if (getLog().isTraceEnabled()) {
		    			getLog().trace("Updating (actual) via callback: " + updateCallback);
		    		}
		            // The callback's return value becomes the future's value; an exception is
		            // logged and rethrown so the future fails.
		            return getTransactionFactory().getTransaction(false).execute(updateCallback);
	        	}
	        	catch (Exception e) {
	        		getLog().error("update() failed", e);
	        		throw e;
	        	}
			}
			
			
		});
	}
	
	protected ListenableFuture<List<T>> getAll(final String query, final Object[] args, final int[] argTypes) {
		checkListeningExecutorService();
		
		if (getLog().isTraceEnabled()) {
			getLog().trace("Get objects (pre) via query " + query
					+ ", args = " + (args != null ? ArrayUtils.toString(args) : null)
					+ ", types = " + (argTypes != null ? ArrayUtils.toString(argTypes) : null));
		}
		return getLocalListeningExecutorService().submit(new Callable<List<T>>() {
			
			@Override
			public List<T> call() throws Exception {
				return getTransactionFactory().getTransaction(true).execute(new TransactionCallback<List<T>>() {
			        @Override
			        public List<T> doInTransaction(TransactionStatus status) {
			        	List<T> values = null;
			        	try {
				        	if (getLog().isTraceEnabled()) {
				    			getLog().trace("Get objects (actual) via query " + query
				    					+ ", args = " + (args != null ? ArrayUtils.toString(args) : null)
				    					+ ", types = " + (argTypes != null ? ArrayUtils.toString(argTypes) : null));
				    		}
				            // Uses the plain row mapper, not the deep one; an empty result gives
				            // an empty list and no postGet calls.
				            values = getJdbcTemplate(true).query(query, args, argTypes, getRowMapper());
				            if (values != null) {
					            for (T value : values) {
					            	postGet(value);
					            }
				            }
				            return values;
			        	}
			        	catch (Exception e) {
			        		getLog().error("getAll() failed", e);
			        		throw e;
			        	}
			        }
			    });
			}
			
		});
	}
	
	protected ListenableFuture<Integer> count(final String query, final Object[] args, final int[] argTypes) {
		checkListeningExecutorService();
		
		if (getLog().isTraceEnabled()) {
			getLog().trace("Get object (pre) count via query " + query
					+ ", args = " + (args != null ? ArrayUtils.toString(args) : null)
					+ ", types = " + (argTypes != null ? ArrayUtils.toString(argTypes) : null));
		}
		
		return getLocalListeningExecutorService().submit(new Callable<Integer>() {
			
			@Override
			public Integer call() throws Exception {
				return getTransactionFactory().getTransaction(true).execute(new TransactionCallback<Integer>() {
			        @Override
			        public Integer doInTransaction(TransactionStatus status) {
			        	int count = 0;
			        	try {
				        	if (getLog().isTraceEnabled()) {
				    			getLog().trace("Get object (actual) count via query " + query
				    					+ ", args = " + (args != null ? ArrayUtils.toString(args) : null)
				    					+ ", types = " + (argTypes != null ? ArrayUtils.toString(argTypes) : null));
				    		}
				            // The query must yield a single row with a single column convertible
				            // to Integer.
				            count = getJdbcTemplate(true).queryForObject(query, args, argTypes,
				            		Integer.class);
			        	}
			        	catch (Exception e) {
			        		getLog().error("count() failed", e);
			        		throw e;
			        	}
			        	return count;
			        }
			    });
			}

		});
	}
	
	/**
	 * This method's own type parameter T hides the class's T, so it unwraps a future of any type;
	 * a null future yields null.
	 */
	protected <T> T getFutureValue(ListenableFuture<T> future) {
		T value = null;
		if (future != null) {
			try {
				value = future.get();
			}
			catch (InterruptedException | ExecutionException e) {
				getLog().error("Failed ot get future value", e);
				// Interruption and checked execution failures are wrapped unchecked, with the
				// original exception as the cause.
				throw new RuntimeException("Failed to get future value", e);
			}
			catch (RuntimeException e) {
				getLog().error("Failed to get future value", e);
				throw e;
			}
		}
		return value;
	}
	
	protected String escapeLikeSpecialCharacters(String val) {
		// Prefixes underscore and percent with a backslash so they match literally in a LIKE
		// pattern, for example 50%_off becomes 50\%\_off; null stays null.
		return val != null ? val.replaceAll("_", "\\\\_").replaceAll("%", "\\\\%") : null;
	}
}
