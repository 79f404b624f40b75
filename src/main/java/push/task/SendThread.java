/*
 * Runs one batch send off the calling thread. run hands the stored payload list, request, monitor
 * and tag to the facade's sendMessages, then reports success to the same monitor. A PushException
 * from the send ends the thread without that success report.
 */
package push.task;

import java.util.ArrayList;

import push.exception.PushException;
import push.monitor.ProgressMonitor;
import push.request.PushRequest;

class SendThread extends Thread {

    final TaskFacade facade;
    private final ArrayList payloads;
    private final PushRequest request;
    private final ProgressMonitor progressMonitor;
    private final String tag;

    SendThread(TaskFacade taskFacade, String name, ArrayList payloads, PushRequest request,
               ProgressMonitor progressMonitor, String tag) {
        super(name);
        facade = taskFacade;
        this.payloads = payloads;
        this.request = request;
        this.progressMonitor = progressMonitor;
        this.tag = tag;
    }

    @Override
    public void run() {
        try {
            facade.sendMessages(payloads, request, progressMonitor, tag);
            progressMonitor.endProgressMonitorSuccess();
        } catch (PushException pushexception) {
        }
    }
}
