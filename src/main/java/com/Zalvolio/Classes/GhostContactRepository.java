/*
 * Static data-access helpers for GhostContacts rows. Every method gets the DAO from the
 * application context's DAO session and runs a greenDAO load, query, insert-or-replace or delete
 * on it. The queries filter on the ghost-contact flag, on name and phone, or sort by last message
 * date. disableActiveGhost combines a query with writes for each row. No state is kept between
 * calls.
 */
package com.Zalvolio.Classes;

import android.content.Context;

import com.Zalvolio.GhostApp.GhostApplication;
import com.Zalvolio.GhostApp.GhostContacts;
import com.Zalvolio.GhostApp.GhostContactsDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class GhostContactRepository {
    public static void insertOrUpdate(Context context, GhostContacts ghostContacts) {
        // insertOrReplace writes the row whether or not its key already exists, so one call covers
        // both new and changed contacts.
        getGhostContactsDao(context).insertOrReplace(ghostContacts);
    }

    public static void clearContacts(Context context) {
        getGhostContactsDao(context).deleteAll();
    }

    public static void deleteContactWithId(Context context, long id) {
        // The row is first loaded by primary key, and that loaded entity is then handed to delete.
        GhostContacts ghostContact = GhostContactRepository.getGhostContactWithId(context, id);
        GhostContactRepository.getGhostContactsDao(context).delete(ghostContact);
    }

    public static List<GhostContacts> getAllGhostContacts(Context context) {
        return getGhostContactsDao(context).loadAll();
    }

    public static GhostContacts getGhostContactWithId(Context context, long id) {
        return getGhostContactsDao(context).load(id);
    }

    public static List<GhostContacts> getGhostContactByNameAndPhone(Context context, String Name, String Number){
        GhostContactsDao ghostContactsDao = getGhostContactsDao(context);
        QueryBuilder<GhostContacts> qb = ghostContactsDao.queryBuilder();
        // Both phone number and full name must match exactly; the result may hold several rows or
        // none.
        qb.where(qb.and(GhostContactsDao.Properties.PhoneNumber.eq(Number), GhostContactsDao.Properties.FullName.eq(Name)));
        return qb.list();
    }

    public static boolean checkAnyActiveGhostContacts(Context context, boolean bActive){

        GhostContactsDao ghostContactsDao = getGhostContactsDao(context);
        QueryBuilder<GhostContacts> qb = ghostContactsDao.queryBuilder();
        // bActive picks which flag value is searched, so passing false asks whether any inactive
        // contact exists.
        qb.where(GhostContactsDao.Properties.IsGhostContact.eq(bActive));

        // count() runs a count query instead of loading rows; a single match is enough to return
        // true.
        if (qb.count() > 0 ){
            return true;
        }else{
            return false;
        }
    }

    public static List<GhostContacts> getActiveGhostContacts(Context context, boolean bActive){

        GhostContactsDao ghostContactsDao = getGhostContactsDao(context);
        QueryBuilder<GhostContacts> qb = ghostContactsDao.queryBuilder();
        // Same filter as checkAnyActiveGhostContacts, but this returns the matching rows
        // themselves.
        qb.where(GhostContactsDao.Properties.IsGhostContact.eq(bActive));
        return qb.list();
    }


    public static List<GhostContacts> getGhostContactsByLastMessageDESC(Context context) {
        GhostContactsDao ghostContactsDao = getGhostContactsDao(context);
        QueryBuilder<GhostContacts> qb = ghostContactsDao.queryBuilder();
        // Only flagged ghost contacts are returned, ordered with the most recent last message
        // first.
        qb.where(GhostContactsDao.Properties.IsGhostContact.eq(true));
        qb.orderDesc(GhostContactsDao.Properties.LastMessageDate);
        return qb.list();
    }

    public static boolean disableActiveGhost(Context context){
        // Each active contact is cleared and written back one row at a time; the method returns
        // true whatever the row count, including zero.
        List<GhostContacts> ghostTmp = GhostContactRepository.getActiveGhostContacts(context,true );

        for (GhostContacts myGhostContact : ghostTmp){
            myGhostContact.setIsGhostContact(false);

            GhostContactRepository.insertOrUpdate(context, myGhostContact);
        }

        return true;
    }


    private static GhostContactsDao getGhostContactsDao(Context c) {
        // The cast needs the application object behind c to be GhostApplication;
        // getApplicationContext lets any Context from the app work here.
        return ((GhostApplication) c.getApplicationContext()).getDaoSession().getGhostContactsDao();
    }
}
