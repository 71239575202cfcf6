package com.vallezo.informer.data;

import com.j256.ormlite.dao.Dao;
import com.vallezo.informer.exc.SourceException;
import com.vallezo.informer.service.InformerClientService;

/**
 * Stores the objects of a monitored notification in the app's own tables. The service hands each
 * object of the notification to save, update, delete or deleteAll as the notification says.
 */
public abstract class ObjectMapper {

    protected final InformerClientService service;

    public ObjectMapper(InformerClientService service) {
        this.service = service;
    }

    public abstract Dao.CreateOrUpdateStatus save(Object data) throws SourceException;

    public abstract boolean deleteAll(Object data) throws SourceException;

    public abstract boolean delete(Object data) throws SourceException;

    public abstract boolean update(Object data) throws SourceException;
}
