/*
 * Describes a failure sent back to clients: a numeric id that starts at 1, a fault type whose
 * constants carry a retry flag, a message, stack trace text, and a helper that lists
 * troubleshooting entries. Each entry ties a component to an article link and a log path.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

import java.util.Vector;

@VmodlDataClass
public class Fault {
    public int id = 1;

    public FaultType type;

    public String message;

    public String stackTrace;

    /**
     * Starts as an empty helper, so adding entries never needs a null check first.
     */
    public FaultTroubleshootHelper troubleshootHelper = new FaultTroubleshootHelper();

    /**
     * Only AD_FAULT_RETRYABLE, VC_FAULT_RETRYABLE and DISK_OPERATION_FAULT pass true; every other
     * type reports isRetryable as false.
     */
    public static enum FaultType {
       AD_FAULT_AUTHENTICATION(false),
       AD_FAULT_CANNOT_MOVE_MACHINE_ACCT(false),
       AD_FAULT_CONSTRAINT_VIOLATION(false),
       AD_FAULT_INSUFFICIENT_ACCESS_RIGHTS(false),
       AD_FAULT_FATAL(false),
       AD_FAULT_RETRYABLE(true),

       VC_FAULT_FATAL(false),
       VC_FAULT_INSUFFICENT_VGPU(false),
       VC_FAULT_RETRYABLE(true),

       INVAlID_CONFIGURATION_FATAL(false),
       INVALID_STATE(false),
       
       SERVER_FAULT_FATAL(false),

       UNSUPPORTED_VC_VERSION(false),
       UNSUPPORTED_HOST_VERSION(false),

       UNKNOWN_FAULT_FATAL(false),
       AGENT_CUSTOMIZATION_FAULT(false),

       FOLDER_OCCUPIED_FAULT(false),
       DISK_OPERATION_FAULT(true);
       
       private boolean isRetryable;
       
       FaultType(boolean isRetryable) {
            this.isRetryable = isRetryable;
        }
       
       public boolean isRetryable() {
           return  isRetryable;
        }
    }
    
    public static class FaultTroubleshootHelper {
        /**
         * Each component carries a human-readable display name that getName returns.
         */
        public enum Component {
            HORIZON_CONNECTION_SERVER("Horizon Connection Server"),
            HORIZON_AGENT("Horizon Agent"),
            VCENTER_SERVER("vCenter Server"),
            UNKNOWN("Unknown");
            
            private String name;
            
            Component(String componentName) {
                this.name = componentName;
            }
            
            public String getName() {
                return name;
            }
        }

        /**
         * Article link constants used by the troubleshooting entries below; the first two entries
         * share one link.
         */
        public static class TroubleshootLink {
            public static final String KB_HORIZON_LOGS ="https://kb.vmware.com/s/article/1027744";
            public static final String KB_VCENTER_LOGS ="https://kb.vmware.com/s/article/1021804";
        }

        public static enum TroubleshootInfo {
            /**
             * Every entry passes a null log path, and LOG_UNKNOWN also has a null link, so callers
             * of getTroubleshootLink and getLogPath must handle null.
             */
            LOG_HORIZON_CONNECTION_SERVER(Component.HORIZON_CONNECTION_SERVER, TroubleshootLink.KB_HORIZON_LOGS, null),
            LOG_HORIZON_AGENT(Component.HORIZON_AGENT, TroubleshootLink.KB_HORIZON_LOGS, null),
            LOG_VCENTER_SERVER(Component.VCENTER_SERVER, TroubleshootLink.KB_VCENTER_LOGS, null),
            LOG_UNKNOWN(Component.UNKNOWN, null, null);
            
            private Component component;
            private String troubleshootLink;
            private String logPath;
              
            TroubleshootInfo(Component component, String troubleshootLink, String logPath) {
                this.component = component;
                this.troubleshootLink = troubleshootLink;
                this.logPath = logPath;
            }
            
            public Component getComponent() {
                return component;
            }
            
            public String getTroubleshootLink() {
                return troubleshootLink;
            }
            
            public String getLogPath() {
                return logPath;
            }
        }
        
        /**
         * A Vector, so each add and copy synchronizes on the list; entries keep insertion order
         * and may repeat.
         */
        public Vector<TroubleshootInfo> troubleshootInfoList = new Vector<TroubleshootInfo>();
        
        public FaultTroubleshootHelper() {}
        
        /**
         * Copies the entries into this helper's own list, so later adds to either helper leave the
         * other unchanged, while the enum entries themselves are shared.
         */
        public FaultTroubleshootHelper(FaultTroubleshootHelper helper) {
            troubleshootInfoList.addAll(helper.troubleshootInfoList);
        }
        
        /**
         * Appends at the end without checking for duplicates.
         */
        public void addTroubleshootInfo(TroubleshootInfo info) {
            troubleshootInfoList.addElement(info);
        }
    }
}
