/*
 * Static read and write access to Message rows. Every call looks up the MessageDao afresh from the
 * application's DaoSession, so the context passed in must belong to the GhostApplication process.
 */
package com.Zalvolio.Classes;

import android.content.Context;

import com.Zalvolio.GhostApp.GhostApplication;
import com.Zalvolio.GhostApp.GhostContacts;
import com.Zalvolio.GhostApp.Message;
import com.Zalvolio.GhostApp.MessageDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * Messages go through the same DaoSession as GhostContactRepository, held by GhostApplication.
 */
public class MessageRepository {
    public static void insertOrUpdate(Context context, Message message) {
        // insertOrReplace inserts a message that has no id and overwrites the row when the id
        // already exists.
        getMessageDao(context).insertOrReplace(message);
    }

    /**
     * One contact's thread, oldest first. The DAO hands back an ArrayList, which callers cast to.
     */
    public static List<Message> getAllContactMessages(Context context, GhostContacts contact) {
        QueryBuilder<Message> qb = getMessageDao(context).queryBuilder();
        qb.where(MessageDao.Properties.GhostContactId.eq(contact.getId()));
        // Messages that share a DateCreated come out in Id order, so the thread order is stable.
        qb.orderAsc(MessageDao.Properties.DateCreated, MessageDao.Properties.Id);
        return qb.list();
    }

    public static void setAllContactMessageRead(Context context, GhostContacts contact) {
        List<Message> messages = getAllContactMessages(context, contact);
        for (Message message : messages) {
            message.setHasRead(true);
        }
        // All of the thread's messages, including those already read, are written back in one
        // transaction.
        getMessageDao(context).updateInTx(messages);
    }

    private static MessageDao getMessageDao(Context c) {
        // The cast means the application object must be a GhostApplication; any other Application
        // type throws ClassCastException.
        return ((GhostApplication) c.getApplicationContext()).getDaoSession().getMessageDao();
    }
}
