/*
 * Wraps another SqlMapClientOperations and forwards each implemented call to it, changing only the
 * statement name on the way. The two setters fill the shared state. sqlMap is the delegate that
 * does all the real work, and dbType is the suffix read on every parameterized call, so both must
 * be set before the first query or update. Calls that take a parameter object go through
 * getSpecifiedSQL first. Calls without one pass the name through untouched, and results and
 * DataAccessExceptions come back from the delegate as they are.
 */
package com.melvitix.uibs;

import com.ibatis.common.util.PaginatedList;
import com.ibatis.sqlmap.client.event.RowHandler;

import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.orm.ibatis.SqlMapClientOperations;

/**
 * 按数据库类型选择特定的sql语句。
 * 例如，要执行的sql语句名为：TheSqlTemplate
 *  如果配置该类：
 *  Oracle8i
 *  则执行语句：TheSqlTemplateForOracle8i
 *  如果配置该类：
 *  DB2
 *  则执行语句：TheSqlTemplateForDB2
 *
 *  带参数对象的方法使用"语句名+For+数据库类型"的语句，
 *  不带参数对象的方法直接使用传入的语句名。
 */
public class SpecifiedDbTypeSqlMapClient implements SqlMapClientOperations{
	/**
	 * Delegate that executes every statement; a call made before setSqlMap fails with a
	 * NullPointerException.
	 */
	private SqlMapClientOperations sqlMap;
	/**
	 * Read at call time, not when the setter runs, so changing it later redirects all following
	 * parameterized calls.
	 */
	private String dbType;
	public void setSqlMap(SqlMapClientOperations sqlMap) {
		this.sqlMap = sqlMap;
	}
	/**
	 * Builds the per-database name by plain concatenation, e.g. insertUser with dbType DB2 gives
	 * insertUserForDB2; if dbType was never set, StringBuffer appends the text null instead.
	 */
	private String getSpecifiedSQL(String sqlName){
		return new StringBuffer(sqlName).append("For").append(dbType).toString();
	}
	public Object queryForObject(String statementName, Object parameterObject)throws DataAccessException {
		return sqlMap.queryForObject(getSpecifiedSQL(statementName), parameterObject);
	}
	public Object queryForObject(String statementName, Object parameterObject, Object resultObject)throws DataAccessException {
		return sqlMap.queryForObject(getSpecifiedSQL(statementName), parameterObject,resultObject);
	}
	public List queryForList(String statementName, Object parameterObject)throws DataAccessException {
		return sqlMap.queryForList(getSpecifiedSQL(statementName), parameterObject);
	}
	/**
	 * skipResults and maxResults pass to the delegate unchanged; only the statement name is
	 * rewritten.
	 */
	public List queryForList(String statementName, Object parameterObject, int skipResults, int maxResults)throws DataAccessException {
		return sqlMap.queryForList(getSpecifiedSQL(statementName), parameterObject,skipResults,maxResults);
	}
	public void queryWithRowHandler(String statementName, Object parameterObject, RowHandler rowHandler)throws DataAccessException {
		sqlMap.queryWithRowHandler(getSpecifiedSQL(statementName), parameterObject,rowHandler);
	}
	public PaginatedList queryForPaginatedList(String statementName, Object parameterObject,int pageSize) throws DataAccessException {
		throw new RuntimeException("method unimplemented");
	}
	public Map queryForMap(String statementName, Object parameterObject, String keyProperty)throws DataAccessException {
		return sqlMap.queryForMap(getSpecifiedSQL(statementName), parameterObject,keyProperty);
	}
	public Map queryForMap(String statementName, Object parameterObject, String keyProperty, String valueProperty)throws DataAccessException {
		return sqlMap.queryForMap(getSpecifiedSQL(statementName), parameterObject,keyProperty,valueProperty);
	}
	public Object insert(String statementName, Object parameterObject) throws DataAccessException {
		return sqlMap.insert(getSpecifiedSQL(statementName), parameterObject);
	}
	public int update(String statementName, Object parameterObject) throws DataAccessException {
		return sqlMap.update(getSpecifiedSQL(statementName), parameterObject);
	}
	public int delete(String statementName, Object parameterObject) throws DataAccessException {
		return sqlMap.delete(getSpecifiedSQL(statementName), parameterObject);
	}
	/**
	 * The required-rows overloads also rewrite the name, and the check of the affected row count
	 * is left to the delegate.
	 */
	public void update(String statementName, Object parameterObject, int requiredRowsAffected)throws DataAccessException {
		sqlMap.update(getSpecifiedSQL(statementName), parameterObject,requiredRowsAffected);
	}
	public void delete(String statementName, Object parameterObject, int requiredRowsAffected)throws DataAccessException {
		sqlMap.delete(getSpecifiedSQL(statementName), parameterObject,requiredRowsAffected);
	}
	public void setDbType(String dbType) {
		this.dbType = dbType;
	}
	/**
	 * From here on the overloads without a parameter object use statementName as given, so a
	 * statement called both with and without a parameter needs two mapped names, e.g. count and
	 * countForDB2.
	 */
	public int delete(String statementName) throws DataAccessException {
		return sqlMap.delete(statementName);
	}
	public Object insert(String statementName) throws DataAccessException {
		return sqlMap.insert(statementName);
	}
	public List queryForList(String statementName) throws DataAccessException {
		return sqlMap.queryForList(statementName);
	}
	public List queryForList(String statementName, int skipResults, int maxResults)throws DataAccessException {
		return sqlMap.queryForList(statementName,skipResults,maxResults);
	}
	public Object queryForObject(String statementName) throws DataAccessException {
		return sqlMap.queryForObject(statementName);
	}
	public PaginatedList queryForPaginatedList(String statementName, int pageSize)throws DataAccessException {
		throw new RuntimeException("method unimplemented");
	}
	public void queryWithRowHandler(String statementName, RowHandler rowHandler)throws DataAccessException {
		sqlMap.queryWithRowHandler(statementName,rowHandler);
	}
	public int update(String statementName) throws DataAccessException {
		return sqlMap.update(statementName);
	}
}
