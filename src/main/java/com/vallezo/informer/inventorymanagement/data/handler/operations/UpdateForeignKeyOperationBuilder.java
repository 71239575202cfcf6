/*
 * Builds an ORMLite update on a referencing table that writes a catalog entry's local id into a
 * foreign key column for the rows that match conditions on its remote record id. The constructor
 * registers the local id placeholder. Callers then add conditions and extra column values, and
 * finally call one of the build methods, which prepares the statement. The id placeholders are
 * collected in two lists and are filled only when the returned operation runs, so the entry's ids
 * are read at execution time rather than at build time. The two build variants differ only in
 * which DAO runs the update.
 */
package com.vallezo.informer.inventorymanagement.data.handler.operations;

import com.vallezo.informer.model.CatalogEntry;
import com.vallezo.informer.service.xml.catalog.CatalogSyncContext;
import com.vallezo.informer.service.xml.catalog.OrmLiteCatalogDataHandler;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 	Builds an operation that sets a foreign key column to a catalog entry's
 *  local id on all rows referencing that entry by its remote record id.
 */
public class UpdateForeignKeyOperationBuilder<ForeignObject extends CatalogEntry, ReferencingTable> {

	/**
	 * Created on first use and kept, so every condition added goes onto the same Where of the
	 * update builder.
	 */
	private Where<ReferencingTable,Long> where;
			
	/**
	 * Every remote id placeholder handed out is stored here so its value can be set just before
	 * the update runs.
	 */
	private final List<SelectArg> placeholdersRemoteId = new ArrayList<>(1);
	private final List<SelectArg> placeholdersLocalId = new ArrayList<>(1);
	
	private final CatalogSyncContext syncContext;
	private final Class<ReferencingTable> className;
	private final UpdateBuilder<ReferencingTable, Long> updateBuilder;
	
	private final ForeignObject catalogEntry;

	
	public UpdateForeignKeyOperationBuilder(CatalogSyncContext syncContext, Class<ReferencingTable> className, String idFieldName, ForeignObject catalogEntry) throws SQLException {
		this.syncContext = syncContext;
		this.className = className;
		this.catalogEntry = catalogEntry;
		this.updateBuilder = syncContext.informerClient.<ReferencingTable,Long>getCatalogDao(this.className).updateBuilder();
		// The column value is a placeholder, not the id itself, so the entry's id may be unknown
		// when the builder is made.
		updateBuilder.updateColumnValue(idFieldName, placeholderLocalId());
	}
	
	public Where<ReferencingTable, Long> where() {
		if (where  == null) {
			where = updateBuilder.where();
		}
		return where;
	}

	public  UpdateForeignKeyOperationBuilder<ForeignObject, ReferencingTable>whereColumnEqualsMaximoId(String columnName) throws SQLException {
		where().eq(columnName, placeholderRemoteId());
		return this;
	}
	
	/**
	 * Unlike the id placeholders, this value is fixed now, when the column is added.
	 */
	public UpdateForeignKeyOperationBuilder<ForeignObject, ReferencingTable> updateOtherColumn(String columnName, Object value) throws SQLException {
		SelectArg newValueArg = new SelectArg();
		newValueArg.setValue(value);
		updateBuilder.updateColumnValue(columnName, newValueArg);
		return this;
	}
	
	public SelectArg placeholderLocalId() {
		SelectArg placeHolder = new SelectArg();
		placeholdersLocalId.add(placeHolder);
		return placeHolder;
	}
	
	public SelectArg placeholderRemoteId() {
		SelectArg placeHolder = new SelectArg();
		placeholdersRemoteId.add(placeHolder);
		return placeHolder;
	}
	
	/**
	 * For use in the catalog entry's transaction; the referencing table's DAO is looked up from
	 * the sync context when the operation runs, and the dao argument is not used.
	 */
	public OrmLiteCatalogDataHandler.CatalogTransaction.Operation<ForeignObject> buildForForeignObjectTrans() throws SQLException {
		PreparedUpdate<ReferencingTable> update = updateBuilder.prepare();
		// The placeholder objects are shared by every operation built from this builder, so
		// running one sets values that the others also see.
		return dao -> {
			for (SelectArg arg : placeholdersLocalId) {
				arg.setValue(catalogEntry.getId());
			}
			for (SelectArg arg : placeholdersRemoteId) {
				arg.setValue(catalogEntry.getRecordId());
			}
			syncContext.informerClient
				.<ReferencingTable,Long>getCatalogDao(className).update(update);
		};
	}
	
	/**
	 * For use in the referencing table's transaction; the update runs on the dao that is passed
	 * in.
	 */
	public OrmLiteCatalogDataHandler.CatalogTransaction.Operation<ReferencingTable> buildForReferencingTableTrans() throws SQLException {
		PreparedUpdate<ReferencingTable> update = updateBuilder.prepare();
		return dao -> {
			for (SelectArg arg : placeholdersLocalId) {
				arg.setValue(catalogEntry.getId());
			}
			for (SelectArg arg : placeholdersRemoteId) {
				arg.setValue(catalogEntry.getRecordId());
			}
			dao.update(update);
		};
	}	
}
