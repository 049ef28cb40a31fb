/*
 * Groups actions by notification in NotificationEntry objects keyed by notification id and cpId,
 * and hands finished entries to a MainService.StatisticsSender. Actions come in through
 * recordAction for one notification or through dispatch for every tracked entry with a given cpId.
 * A dismiss action, as judged by ActionRecord.isDismissAction, sends the affected entries and
 * removes them from the list, while other actions only pile up.
 */
package com.ralnevan.android.sdk;

import java.util.ArrayList;
import java.util.List;

class ActionTracker {

    private List<NotificationEntry> entries = new ArrayList<NotificationEntry>();

    /**
     * A null cpId matches no entry. Inside the loop, findEntry always finds an entry, at the
     * latest nEntry itself, so the list is never added to while it is being iterated.
     */
    public void dispatch(String cpId, ActionRecord record, MainService.StatisticsSender sender) {
        List<NotificationEntry> toDelete = new ArrayList<NotificationEntry>();

        for (NotificationEntry nEntry : entries) {
            final String entryCpId = nEntry.getCpId();
            if (cpId != null && cpId.equals(entryCpId)) {
                // Passes false so that no entry is sent one at a time; all matched entries are
                // sent together in one flush after the loop.
                recordAction(cpId, nEntry.getNotificationId(), record, sender, false);
                toDelete.add(nEntry);
            }
        }

        // For a non-dismiss action, the matched entries keep their new action and stay in the
        // list.
        if (ActionRecord.isDismissAction(record)) {
            flush(toDelete, sender);
        }
    }
    
    public void recordAction(String cpId, String notificationId, ActionRecord record, MainService.StatisticsSender sender) {
        recordAction(cpId, notificationId, record, sender, true);
    }

    private void recordAction(String cpId, String notificationId, ActionRecord record, MainService.StatisticsSender sender, boolean flush) {
        NotificationEntry nEntry = findEntry(notificationId, cpId);
        if (nEntry == null) {
            nEntry = new NotificationEntry(notificationId, cpId);
            entries.add(nEntry);
        }
        
        nEntry.addAction(record);
        
        // "view" is also a dismiss action, so with flush true a view both marks the entry and
        // sends it at once.
        if ("view".equals(record.getName())) {
            nEntry.markViewed();
        }

        if (flush && ActionRecord.isDismissAction(record)) {
            List<NotificationEntry> newList = new ArrayList<NotificationEntry>();
            newList.add(nEntry);
            flush(newList, sender);
        }
    }

    /**
     * A null argument acts as a wildcard and the first match in insertion order wins; for example,
     * findEntry(null, "c1") returns the oldest entry with cpId "c1".
     */
    private NotificationEntry findEntry(String notificationId, String cpId) {
        for (NotificationEntry nEntry : entries) {
            String entryNotificationId = nEntry.getNotificationId();
            String entryCpId = nEntry.getCpId();
            
            if ((notificationId == null || notificationId.equals(entryNotificationId)) &&
                (cpId == null || cpId.equals(entryCpId))) {
                
                return nEntry;
            }
        }
        
        return null;
    }
    
    /**
     * Statistics are sent before the entries are removed; an empty list sends nothing.
     */
    private void flush(List<NotificationEntry> toDelete, MainService.StatisticsSender sender) {
        if (toDelete.size() > 0) {
            sender.sendStatistics(toDelete);
            
            for (NotificationEntry nEntry : toDelete) {
                entries.remove(nEntry);
            }
        }
    }
}
