package com.vallezo.informer.inventorymanagement.model;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BalanceTest {

    private static Balance balance(Dao<Balance, Long> dao, long recordId, String bin, String lot) throws Exception {
        Balance b = new Balance();
        b.setRecordId(recordId);
        b.siteId = "S1";
        b.location = "CENTRAL";
        b.itemNum = "1001";
        b.binNum = bin;
        b.lotNum = lot;
        dao.create(b);
        return b;
    }

    @Test
    public void findBalanceMatchesMissingKeysAsNull() throws Exception {
        AndroidConnectionSource source = new AndroidConnectionSource(SQLiteDatabase.create(null));
        TableUtils.createTable(source, Balance.class);
        Dao<Balance, Long> dao = DaoManager.createDao(source, Balance.class);
        balance(dao, 1, "A-01", null);
        balance(dao, 2, null, null);
        balance(dao, 3, "A-01", "LOT7");

        assertEquals(1, Balance.findBalance(dao, "S1", "CENTRAL", "1001", "A-01", null, null).getRecordId());
        assertEquals(2, Balance.findBalance(dao, "S1", "CENTRAL", "1001", null, null, null).getRecordId());
        assertEquals(3, Balance.findBalance(dao, "S1", "CENTRAL", "1001", "A-01", "LOT7", null).getRecordId());
        assertNull(Balance.findBalance(dao, "S1", "CENTRAL", "1001", "A-01", null, "NEW"));
    }
}
