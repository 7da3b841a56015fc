/*
 * Adapts a scheduled query's control peer to the query icon interface, so that status changes
 * reported through redraw drive email notification and rescheduling. Nearly all view methods are
 * empty or return null, zero or false. redraw reads the peer's status and may mail a report
 * through the mailer. It then records completion on the scheduled query property and asks the
 * scheduler to trigger the next run by query uid. setControlPeer must be called before redraw, and
 * delete clears every reference, so redraw and sendNotification need a live peer, scheduler and
 * mailer.
 */
package calrevik.server.query;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import calrevik.client.QueryControl;
import calrevik.data.Constraint;
import calrevik.data.Domain;
import calrevik.data.Query;
import calrevik.data.ScheduledQueryProperty;
import calrevik.server.TrimmerLog;
import calrevik.ui.QueryIcon;
import calrevik.util.ResourceBundle;

/**
 * Query icon used for scheduled and notification queries.
 */
public class ScheduledQueryIcon implements QueryIcon {
    // References --------------------
    private QueryScheduler scheduler;
    private ReportMailer mailer;
    /**
     * Stays null until setControlPeer is called; redraw and sendNotification dereference it
     * without a check.
     */
    private QueryControl controlPeer = null ;
    
    // Construction --------------------
    public ScheduledQueryIcon(QueryScheduler scheduler, ReportMailer mailer) {
        this.scheduler = scheduler;
        this.mailer = mailer;
    }
    
    // Operations --------------------    
    
    public void setControlPeer(QueryControl control) { controlPeer = control; }
    public QueryControl getControlPeer() { return controlPeer; }

    // Most of the interface methods are ignored
    public void setDomain(Vector domain) {}
    public void setDomain(String domain) {}
    public Enumeration getDomain() { return null; }
    public Query getQuery() { return null; }
    public void setName(String name) {}
    public String getName() { return null; }
    public Domain getDomainSelection() { return null; }
    public String getDomainName() { return null; }
    public void addConstraint(String id, String type, String value) {}
    public void addConstraint(String id, int operator, String value) {}
    public Constraint getConstraint(String name) { return null; }
    public boolean delConstraint(String name) { return false; }
    public int getNbrResults() { return 0; }
    public int getStatus() { return 0; }
    public void select() {}
    public void unselect(boolean all) {}
    public void setModify(boolean modify) {}
    public boolean isModified() { return false; }
    public int getStatus(String uid) { return 0; }
    public int getAvailable(String uid) { return 0; }
    public int getCollected(String uid) { return 0; }
    public int getValid(String uid) { return 0; }
    public int getFailedCause(String uid) { return 0; }
    public boolean dragDropCol(int lastIndex, int newIndex) { return false; }
    public String[] getAttributes() { return null; }
    public int getColSorted() { return 0; }
    public int[] getAttributesWidth() { return null; }
    public int[] getAttributesType() { return null; }
    public boolean getIsIncrease() { return false; }
    public int getResultSelected() { return 0; }
    public int getTopLine() { return 0; }
    public void setAttributesWidth(int[] attributesWidth) {}
    public void setColSorted(int colSorted) {}
    public void setIsIncrease(boolean isIncrease) {}
    public void setResultSelected(int selected) {}
    public void setTopLine(int selected) {}
    public void sortColumn(int column) {}
    public void updateAttributes(String[] attributes) {}
    public void initAttributes() {}
    
    /**
     * Reacts to the current status of the control peer's query
     */
    public void redraw() {
        int status = controlPeer.getStatus();
        
        // For these statuses, send the notification report right away
        ScheduledQueryProperty query = null;
        // Statuses 5 and 8 first send a report when the property is a notification, then fall
        // through into the 6/10 block. All four therefore mark completion and call
        // onQueryTriggered, while the listed ignored statuses do nothing.
        switch(status) {
            case 5:
            case 8:{
                query = controlPeer.getScheduledQueryProp();
                if (query != null && query.isNotification()) {
                    sendNotification(query);
                }
                // Fall through on purpose: the query is scheduled again as well
            }
            case 6:
            case 10: {
                // Fetched again because statuses 6 and 10 enter this block directly with query
                // still null.
                query = controlPeer.getScheduledQueryProp();
                if (query != null) {
                    query.updateCompleted();
                }
                
                // Schedule next query
                scheduler.onQueryTriggered(controlPeer.getQuery().getUid());

                // Ends the shared block so the ignored statuses below are not run by the
                // fall-through.
                break;
            }
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 9:
            case 11:
            case 12:
                // Ignore.
                break;
            // An unlisted status neither completes nor reschedules the query; it is only reported
            // when the scheduler is in debug mode.
            default:
                // Unexpected status
                if(scheduler.isDebug()) System.out.println("Scheduled queries:       Unexpected query (Name="+controlPeer.getName() + ", Id="+controlPeer.getQuery().getUid() + ") status "+status+" !");
        }
    }
    
    // Never modified in scheduled queries
    public boolean hasChangedSinceSaving() { return false; }
    /**
     * Writes nothing, matching hasChangedSinceSaving always returning false.
     */
    public void writeObject(DataOutputStream output) throws IOException {}
    
    /**
     * Releases the references held by this icon
     */
    public void delete() {
        // After this, any call to redraw would dereference the null peer and scheduler.
        this.scheduler = null;
        this.mailer = null;
        this.controlPeer = null;
    }
    
    
    // Private --------------------
    
    /**
     * Actually sends notification
     */
    private void sendNotification(ScheduledQueryProperty scheduledQuery) {
        Query query = controlPeer.getQuery();
        String message = null;
        
        try {
            // Parse emails
            InternetAddress[] elements = InternetAddress.parse( scheduledQuery.getEmailsAsString(), false);
            // With lenient parsing, an empty or blank email list yields no addresses, and the
            // method returns without mailing or logging an error.
            if (elements.length == 0) {
                if(scheduler.isDebug()) System.out.println("Scheduled queries:       No query ("+controlPeer.getName()+") report");
                
                // No recipient left
                return;
            }
            // Construct normalized from
            InternetAddress[] from = InternetAddress.parse( scheduledQuery.getFrom(), false);
            // Only the first parsed sender is used, and null is passed when the from string holds
            // no address.
            InternetAddress usedFrom = from.length==0 ? null : from[0];
            boolean notification = scheduledQuery.isDeliveryNotification();
            
            // Construct subject
            String localizedSubject = ResourceBundle.getCompoundMessage("ScheduledQueryIcon.NotificationEmailSubject", 
                                                                         new Object[] {query.getName()});
            // The result cap is read from the calrevik.user.maxResultsInScheduledQuery system
            // property through Integer.getInteger, which gives -1 when it is unset or not a
            // number.
            mailer.sendQueryReportWithTemplate(usedFrom, elements, notification, localizedSubject, query, 
                                               scheduledQuery.getMailReport(), true, null,
                                               Integer.getInteger("calrevik.user.maxResultsInScheduledQuery", -1).intValue());
            
            // Only the first recipient is named in the debug line, even when several were parsed.
            if(scheduler.isDebug()) System.out.println("Scheduled queries:       Sending query ("+controlPeer.getName()+") report to "+elements[0]);
        }catch(AddressException ae) {
            // An AddressException from either parse call lands here, so neither a bad sender nor a
            // bad recipient sends any mail.
            message = "recipient address is probably wrong,\ncaught exception: "+ae.getMessage()+".";
        }catch(QueryHandlerException queryE) {
            message = "caught exception: "+queryE.getMessage()+".";
        }
        // message is set only in the two catch blocks. Other exceptions propagate out of redraw
        // without this log line.
        if (message != null) {
            TrimmerLog.errorMsg("Unable to send notification for Query/"+query.getUid()+"\n"+message);
        }
    }
}
