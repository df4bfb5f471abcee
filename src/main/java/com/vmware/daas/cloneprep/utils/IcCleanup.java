/*
 * Interactive console tool that connects to vCenter, finds the internal VMs held in four named
 * folders, and lists, unprotects or deletes them. main parses the connection arguments, reads the
 * password from the console and connects. It then loops over main-menu commands, parsing each one
 * with Apache Commons CLI against that command's own option set. processItems finds the named
 * folders and hands each to processFolder and getTargetVms, which either collect VMs for listing
 * or re-enable their disabled methods and, for delete, delete them. For list,
 * buildHierarchialStructure groups VMs into static maps that detectVms, the golden-image filter,
 * printing and the list submenu later read, so list must run before any of those.
 */
package com.vmware.daas.cloneprep.utils;

import com.vmware.daas.cloneprep.utils.helper.VcHelper;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayOfString;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.VirtualMachineConfigInfo;
import com.vmware.vim25hic.VirtualMachineConfigInfoDatastoreUrlPair;

import java.io.Console;
import java.io.FileWriter;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;

/**
 * All state is static and shared between the single instance created in main and the static menu
 * and help methods; each command resets the parts it rebuilds.
 */
public class IcCleanup {
   private static final Logger log = Logger.getLogger(IcCleanup.class);
   /**
    * Only root-inventory folders whose name property equals one of these four are processed;
    * folders with any other name are ignored.
    */
   private static final String[] NGVC_FOLDER_NAMES = { "ClonePrepInternalTemplateFolder",
         "ClonePrepParentVmFolder", "ClonePrepReplicaVmFolder", "ClonePrepResyncVmFolder" };
   /**
    * Substrings looked for in a VM's name by the vmType filter. isCandidateVm accepts a VM when
    * its name contains one of these and the user's type equals that same entry, ignoring the case
    * of the user's input.
    */
   private static final String[] NGVC_VM_TYPES = { "template", "parent", "replica", "resync" };
   /**
    * Extra-config keys read from replicas and parents to link them to their internal template and,
    * for parents, to their replica; buildHierarchialStructure uses the values as map keys.
    */
   private static final String VM_PROPS_IT_UUID = "cloneprep.internal.template.uuid";
   private static final String VM_PROPS_REPLICA_UUID = "cloneprep.replica.uuid";
   /**
    * Command words are compared after the first input token is lowercased; output and back are
    * accepted only in the list submenu and exit only in the main menu.
    */
   private static final String ACTION_DELETE = "delete";
   private static final String ACTION_LIST = "list";
   private static final String ACTION_UNPROTECT = "unprotect";
   private static final String ACTION_OUTPUT = "output";
   private final static String ACTION_EXIT = "exit";
   private final static String ACTION_BACK = "back";

   // split target input of options
   private final static String DELIMITER = ",+[\\s,]*";

   // store all the target options and their values
   private static Map<String, List<String>> optionMap = new HashMap<String, List<String>>();

   // helper options
   private final static String HOST = "host";
   /**
    * Long names double as keys of optionMap and as the type strings isCandidateVm dispatches on,
    * so renaming one changes both parsing and matching.
    */
   private final static String HOST_SHORT = "H";
   private final static String AD_DOMAIN = "adDomain";
   private final static String AD_DOMAIN_SHORT = "A";
   private final static String DATASTORE = "datastore";
   private final static String DATASTORE_SHORT = "D";
   private final static String VMNAME = "vmName";
   private final static String VMNAME_SHORT = "N";
   private static final String VMTYPE = "vmType";
   private static final String VMTYPE_SHORT = "T";

   /**
    * Only these options are copied into optionMap by extractActionOptions, so only they take part
    * in VM filtering.
    */
   private final static String[] vmOptions = {
         HOST,
         AD_DOMAIN,
         DATASTORE,
         VMNAME,
         VMTYPE
   };

   /**
    * The short name "I" is used for both includeFolders and index, and "D" for both datastore and
    * detect, but each pair sits in different Options sets, so a given parse only ever sees one of
    * them.
    */
   private final static String OPTION_WITHFOLDERS = "includeFolders";
   private final static String OPTION_WITHFOLDERS_SHORT = "I";
   private final static String OPTION_ALL = "all";
   private final static String OPTION_DETECT_SHORT = "D";
   private final static String OPTION_DETECT = "detect";
   private final static String OPTION_HELP = "help";
   private final static String OPTION_HELP_SHORT = "h";
   private final static String OPTION_FILE = "file";
   private final static String OPTION_FILE_SHORT = "F";
   private final static String OPTION_INDEX = "index";
   private final static String OPTION_INDEX_SHORT = "I";
   private static final String OPTION_GOLDEN_IMAGE = "goldenImage";
   private static final String OPTION_GOLDEN_IMAGE_SHORT = "GI";
   private final static String OPTION_DELETE_CONFIRM = "DELETE";

   /**
    * Holds the single vCenter connection. All inventory queries, property reads, enableMethods and
    * deleteVm calls go through it, so connect must succeed before any command runs.
    */
   private static VcHelper vcHelper = new VcHelper();

   // is this a Horizon Cloud environment
   private static boolean isHorizonCloud = false;

   // store internal VM ObjectContents for list action
   private static List<ObjectContent> internalVmObjectContentList = new ArrayList<ObjectContent>();

   // store internal templates' instance uuid for printing group info
   private static List<String> internalTemplateDelegates = new ArrayList<String>();

   // store the hierarchical string that would be printed or written to file
   private static String hierarchicalString = "";

   // store the hierarchical relationship between:
   // internal templates and replicas
   // replicas and parents
   private static Map<String, Map<String, List<String>>> hierarchicalStructure = new HashMap<String, Map<String, List<String>>>();

   /**
    * Internal template uuids flagged by detectVms: the first holds groups with a missing or
    * unprimed replica, the second groups with an invalid snapshot id. processItems empties both on
    * every command.
    */
   private static Set<String> noPrimeTagSet = new HashSet<String>();
   private static Set<String> notValidSnapshotSet = new HashSet<String>();

   // store the hashmap between VM instance uuid and ObjectContent
   private static Map<String, ObjectContent> instanceUuidObjectContentMap = new HashMap<String, ObjectContent>();

   /**
    * Count of VMs unprotected or deleted by one main-menu unprotect/delete. processItems resets
    * it, and it only grows when unprotectVms is told to count or when deleteVms succeeds.
    */
   private static int numOfVmsProcessed = 0;

   /**
    * Program-argument options: vc and uid are required, while clientId, skipCertVeri and
    * horizonCloud are optional. buildOptions fills this and the other sets below.
    */
   private static Options connectOptions;

   /**
    * Options for the main-menu list command: all, detect, goldenImage and help.
    */
   private static Options listOptions;

   /**
    * Options for main-menu unprotect and delete: the five filters, includeFolders, all and help.
    */
   private static Options mainMenuActionOptions;

   /**
    * Options for unprotect and delete inside the list submenu, which act on listed groups: all,
    * index and help.
    */
   private static Options listMenuActionOptions;

   /**
    * Options for the submenu output command: file and help.
    */
   private static Options outputOptions;

   /**
    * One DefaultParser is reused for every command. The token array still starts with the command
    * word, which the parser keeps as a plain argument.
    */
   private static CommandLineParser parser = new DefaultParser();

   /**
    * main sets a very wide width and a null option comparator, so each option prints on one line
    * and in the order it was added.
    */
   private static HelpFormatter formatter = new HelpFormatter();

   /**
    * Null when the program has no interactive terminal; main then exits at once, because both the
    * password and every command are read from it.
    */
   private static Console console = System.console();

   /**
    * Runs one main-menu command. It resets the per-command state, queries every Folder from the
    * root with only name and disabledMethod, and passes each folder named in NGVC_FOLDER_NAMES to
    * processFolder. It then logs a total for unprotect or delete, or builds the group hierarchy
    * for list. vcHelper must already be connected.
    */
   private void processItems(String action,
                             String clientUuid,
                             Map<String, List<String>> optionMap,
                             boolean withFolders)
         throws Exception {
      // These are reset here because list appends to the collected VM list folder by folder, and
      // the counter adds up across all folders of one command.
      internalVmObjectContentList.clear();
      numOfVmsProcessed = 0;
      // clear list for information about detect
      noPrimeTagSet.clear();
      notValidSnapshotSet.clear();

      String[] includeObjectTypes = new String[] { "Folder" };
      PropertySpec propSpec = new PropertySpec();
      propSpec.setAll(false);
      propSpec.setType("ManagedEntity");
      // Only name and disabledMethod are fetched: processFolder logs the name and uses
      // disabledMethod to lift the folder's own protection.
      propSpec.getPathSet().addAll(Arrays.asList(new String[] { "name", "disabledMethod" }));
      List<ObjectContent> objects = vcHelper.getInventory(vcHelper.getRootFolder(), includeObjectTypes, propSpec);
      List<String> folderNames = Arrays.asList(NGVC_FOLDER_NAMES);
      for (ObjectContent obj : objects) {
         ManagedObjectReference folderMor = obj.getObj();
         Map folderProps = VcHelper.getObjectContentProps(obj);
         // The whole property map is passed on, so processFolder can read both the name and
         // disabledMethod without querying again.
         if (folderNames.contains(folderProps.get("name"))) {
            processFolder(action, folderMor, folderProps, clientUuid, withFolders, optionMap);
         }
      }
      if (action.equals(ACTION_UNPROTECT) || action.equals(ACTION_DELETE)) {
         String actionExecuted = getPastTenseForm(action);
         // For delete, unprotectVms runs with counting off and deleteVms does the counting, so
         // each deleted VM is counted once. A VM that was already unprotected is skipped by
         // unprotectVms, which can leave the unprotect total at zero.
         if (numOfVmsProcessed != 0) {
            log.info("\tTotally " + numOfVmsProcessed + " VMs was/were " + actionExecuted );
         } else {
            log.info("\tNo VM to " + action + ". Either target VMs are empty or they have already been " + actionExecuted);
         }
      } else if (action.equals(ACTION_LIST)) {
         // Grouping waits until every folder has been read, because a group's template, replicas
         // and parents can sit in different folders.
         buildHierarchialStructure();
      }
   }

   /**
    * Reads each collected VM's config and records its instance uuid in
    * instanceUuidObjectContentMap. It then files the VM in hierarchicalStructure, which maps
    * internal template uuid to replica uuid to a list of parent uuids. Example: template T,
    * replica R (template key T) and parent P (template key T, replica key R) give {T: {R: [P]}} in
    * whatever order they are read. Entries are created on demand, so a parent read before its
    * replica still lands in place. It also empties internalTemplateDelegates for main to refill.
    */
   private void buildHierarchialStructure()
         throws Exception {
      instanceUuidObjectContentMap.clear();
      hierarchicalStructure.clear();
      internalTemplateDelegates.clear();
      for (ObjectContent oc : internalVmObjectContentList) {
         String moid = oc.getObj().getValue();
         VirtualMachineConfigInfo config = vcHelper.getVmConfigByMoid(moid);
         // A missing config is taken to mean the VM is still being cloned, and the whole program
         // exits instead of building a partial hierarchy.
         if (config == null) {
            log.info("Cloning of VM {} is in progress. Please try running the script in a few minutes. Exiting the script.", vcHelper.getVmName(moid));
            System.exit(0);
         }
         String instanceUuid = config.getInstanceUuid();
         instanceUuidObjectContentMap.put(instanceUuid, oc);
         Map extraConfig = vcHelper.getVmExtraConfig(config);
         // Read for every VM but used only for replicas and parents; an internal template is keyed
         // by its own instance uuid.
         String itUuid = (String)extraConfig.get(VM_PROPS_IT_UUID);
         // internal template, create an entry if there isn't one yet
         if (vcHelper.isIT(config)) {
            if (!hierarchicalStructure.containsKey(instanceUuid)) {
               hierarchicalStructure.put(instanceUuid, new HashMap<String, List<String>>());
            }
            // replica vm, add it to a list under the corresponding internal template
         } else if (vcHelper.isReplica(config)) {
            if (!hierarchicalStructure.containsKey(itUuid)) {
               hierarchicalStructure.put(itUuid, new HashMap<String, List<String>>());
            }
            Map<String, List<String>> replicaParents = hierarchicalStructure.get(itUuid);
            // A replica with no parents still gets an empty list, so it shows up when printing and
            // is checked by detectVms.
            if (!replicaParents.containsKey(instanceUuid)) {
               replicaParents.put(instanceUuid, new ArrayList<String>());
            }
            // parent vm, add it to a list under the corresponding replica vm
         } else if (vcHelper.isParent(config)) {
            if (!hierarchicalStructure.containsKey(itUuid)) {
               hierarchicalStructure.put(itUuid, new HashMap<String, List<String>>());
            }
            // The parent is filed under the replica uuid named in its own extra config, whether or
            // not that replica VM was found. Printing and detectVms then treat a replica that was
            // not found as deleted or unprimed.
            String replicaUuid = (String)extraConfig.get(VM_PROPS_REPLICA_UUID);
            Map<String, List<String>> replicaParents = hierarchicalStructure.get(itUuid);
            if (!replicaParents.containsKey(replicaUuid)) {
               replicaParents.put(replicaUuid, new ArrayList<String>());
            }
            List<String> parentList = replicaParents.get(replicaUuid);
            parentList.add(instanceUuid);
         }
      }
   }

   /**
    * For list, only collects the folder's VMs for later grouping. For unprotect or delete, it
    * re-enables each target VM's disabled methods, then deletes the targets for delete. With
    * withFolders set, it also re-enables the folder's own disabled methods. Deletion comes after
    * unprotection so each VM's disabled methods are enabled again before deleteVm is called.
    */
   private void processFolder(String action,
                              ManagedObjectReference folderMor,
                              Map folderProps,
                              String clientUuid,
                              boolean withFolders,
                              Map<String, List<String>> optionMap)
         throws Exception {
      List<ObjectContent> targetVms = new ArrayList<ObjectContent>();
      // Passing true for list skips the option filters, so list gets every VM in the folder that
      // passes the client id check.
      targetVms = getTargetVms(folderMor, clientUuid, optionMap, action.equals(ACTION_LIST));

      if (action.equals(ACTION_LIST)) {
         // since parents and replicas were randomly put into folders hierarchical structure cannot be built in this step.
         log.info("There are " + targetVms.size() + " internal VMs in folder: " + folderProps.get("name"));
         internalVmObjectContentList.addAll(targetVms);
      } else {
         unprotectVms(targetVms, action.equals(ACTION_UNPROTECT));
         if (action.equals(ACTION_DELETE)) {
            deleteVms(targetVms);
         }
         // The folder's protection is lifted only after its VMs have been handled, and only when
         // includeFolders was given.
         if (!withFolders) {
            return;
         }
         ArrayOfString aString = (ArrayOfString)folderProps.get("disabledMethod");
         List<String> disabledMethods = aString.getString();
         // A folder with no disabled methods has nothing to enable; this is only logged.
         if (disabledMethods == null || disabledMethods.size() == 0) {
            log.info("\tNo disabledMethod on folder: " + folderProps.get("name"));
         } else {
            vcHelper.enableMethods(Arrays.asList(new ManagedObjectReference[] { folderMor }), disabledMethods);
            log.info("\tProtection removed for folder: " + folderProps.get("name"));
         }
      }
   }

   /**
    * Queries VirtualMachine objects under the folder with disabledMethod, name and parent. It
    * keeps those that pass checkClientUuid and, unless listing, isCandidateVm. A null inventory
    * result gives an empty list.
    */
   private List<ObjectContent> getTargetVms(ManagedObjectReference folderMor,
                                            String clientUuid,
                                            Map<String, List<String>> optionMap,
                                            boolean list)
         throws Exception {
      List<ObjectContent> candidates = new ArrayList<ObjectContent>();

      String[] includeObjectTypes = new String[] { "VirtualMachine" };
      PropertySpec propSpec = new PropertySpec();
      propSpec.setType("ManagedEntity");
      propSpec.getPathSet().addAll(
            Arrays.asList(new String[] { "disabledMethod", "name", "parent" }));

      List<ObjectContent> objects = vcHelper.getInventory(folderMor, includeObjectTypes, propSpec);
      if (objects != null) {
         for (ObjectContent obj : objects) {
            ManagedObjectReference vmMor = obj.getObj();
            VcHelper.getObjectContentProps(obj);
            String moid = vmMor.getValue().toString();
            // The client id check runs first, so a VM owned by another client id is dropped before
            // any filter lookups are made for it.
            if (!checkClientUuid(moid, clientUuid)) {
               continue;
            }
            if (list || isCandidateVm(moid, optionMap)) {
               candidates.add(obj);
            }
         }
      }
      return candidates;
   }

   /**
    * Flags problem groups by internal template uuid. A replica uuid missing from
    * instanceUuidObjectContentMap (known only from a parent) or a replica that is not primed adds
    * the group to noPrimeTagSet. A replica with an invalid snapshot id adds it to
    * notValidSnapshotSet, and a group can land in both. A group with no replicas is never flagged.
    * It reads the maps built by the same list command, so it must follow processItems.
    */
   private void detectVms()
         throws Exception {
      for (Map.Entry<String, Map<String, List<String>>> entry : hierarchicalStructure.entrySet()) {
         String itUuid = entry.getKey();
         Map<String, List<String>> replicaParents = entry.getValue();
         for (String replicaUuid : replicaParents.keySet()) {
            if (!instanceUuidObjectContentMap.containsKey(replicaUuid)) {
               noPrimeTagSet.add(itUuid);
               // A replica that was not found has no VM to check for a snapshot.
               continue;
            }
            ObjectContent replicaObj = instanceUuidObjectContentMap.get(replicaUuid);
            if (!vcHelper.isPrimed(replicaObj)) {
               noPrimeTagSet.add(itUuid);
            }
            if (!vcHelper.isSnapshotIdValid(replicaObj.getObj().getValue())) {
               notValidSnapshotSet.add(itUuid);
            }
         }
      }
   }

   /**
    * Re-enables each candidate's disabled methods through vcHelper.enableMethods. Candidates with
    * none are skipped silently, and a failure is logged and skipped so the rest still run. count
    * decides whether a success adds to numOfVmsProcessed, and a null list does nothing.
    */
   private void unprotectVms(List<ObjectContent> candidates,
                           boolean count) {
      if (candidates != null) {
         for (ObjectContent candidate : candidates) {
            ManagedObjectReference vmMor = candidate.getObj();
            Map vmProps = VcHelper.getObjectContentProps(candidate);
            // disabledMethod comes from the property query in getTargetVms. For list-submenu calls
            // it reflects the state when list ran, not the current state.
            ArrayOfString aString = (ArrayOfString)vmProps.get("disabledMethod");
            List<String> disabledMethods = aString.getString();
            if (disabledMethods == null || disabledMethods.isEmpty()) {
               continue;
            }
            try {
               vcHelper.enableMethods(Arrays.asList(new ManagedObjectReference[] { vmMor }),
                     disabledMethods);
            } catch (Exception e) {
               log.error("\tEncountered error when removing protection for VM: " + vmProps.get("name"));
               continue;
            }
            // Callers pass false when deletion follows, so deleteVms counts each VM instead.
            if ( count) {
               numOfVmsProcessed++;
            }
            log.info("\tProtections removed for VM: " + vmProps.get("name"));
         }
      }
   }

   /**
    * Deletes each candidate with vcHelper.deleteVm, counting and logging each success. A failure
    * is logged and the loop moves on, and a null list does nothing.
    */
   private void deleteVms(List<ObjectContent> candidates) {
      if (candidates != null) {
         for (ObjectContent candidate : candidates) {
            ManagedObjectReference vmMor = candidate.getObj();
            Map vmProps = VcHelper.getObjectContentProps(candidate);
            try {
               vcHelper.deleteVm(vmMor);
            } catch (Exception e) {
               log.error("\tEncountered error when deleting VM: " + vmProps.get("name"));
               continue;
            }
            numOfVmsProcessed++;
            log.info("\tDelete VM: " + (String)vmProps.get("name"));
         }
      }
   }

   /**
    * A VM matches only if every non-empty filter accepts it: AND across option types and OR within
    * one option's list. Example: vmName=[a,b] with host=[h1] accepts VM a on h1 and rejects VM a
    * on h2. An empty map accepts every VM.
    */
   private boolean isCandidateVm(String moid,
                                 Map<String, List<String>> targetMap)
         throws Exception {
      for (String type : targetMap.keySet()) {
         // if target list is empty, all vms will be picked up
         List<String> targets = targetMap.get(type);
         // extractActionOptions never stores empty lists; this guard makes an empty or null list
         // mean no filter.
         if (targets == null || targets.isEmpty()) {
            continue;
         }
         // if target list specified with vm/domain name or host, we need to retrieve them for matching
         String vmPropVal = null;
         if (VMNAME.equals(type)) {
            vmPropVal = vcHelper.getVmName(moid);
         } else if (HOST.equals(type)) {
            vmPropVal = vcHelper.getHostName(moid);
         } else if (DATASTORE.equals(type)) {
            // The datastore filter passes if any of the VM's datastore names equals any target
            // name exactly.
            boolean isFound = false;
            VirtualMachineConfigInfo info = vcHelper.getVmConfigByMoid(moid);
            List<VirtualMachineConfigInfoDatastoreUrlPair> pairs = info.getDatastoreUrl();
            // without datastore info, it still counts as a match
            if (pairs == null) {
               continue;
            }
            for (VirtualMachineConfigInfoDatastoreUrlPair pair : pairs) {
               List<String> datastoreNames = targetMap.get(DATASTORE);
               for (String datastoreName : datastoreNames) {
                  if (datastoreName.equals(pair.getName())) {
                     isFound = true;
                  }
               }
            }
            if (isFound == false) {
               return false;
            }
         } else if (AD_DOMAIN.equals(type)) {
            vmPropVal = vcHelper.getDomainName(moid);
         } else if (VMTYPE.equals(type)) {
            // The type filter looks at the VM name. Example: target "Replica" and name
            // "cp-replica-01" match, because the target is compared ignoring case. A name
            // containing "Replica" would not match, because contains is case-sensitive.
            vmPropVal = vcHelper.getVmName(moid);
            // A VM whose name cannot be read skips the type filter and stays a candidate.
            if (vmPropVal == null) {
               continue;
            }
            boolean isMatch = false;
            for (String target : targets) {
               for (String vmType : NGVC_VM_TYPES) {
                  if (vmPropVal.contains(vmType) && target.equalsIgnoreCase(vmType)) {
                     isMatch = true;
                     break;
                  }
               }
               if (isMatch) {
                  break;
               }
            }
            if (!isMatch) {
               return false;
            } else {
               continue;
            }
         }
         // if the property value could not be retrieved, the VM still counts as a match
         if (vmPropVal != null && !targets.contains(vmPropVal)) {
            return false;
         }
      }
      return true;
   }

   /**
    * With no clientId argument, every VM passes. Otherwise a VM passes if its extra config lacks
    * cloneprep.client.uuid or its value equals clientUuid exactly, so VMs without that key pass
    * for every client id.
    */
   private boolean checkClientUuid(String moid,
                                   String clientUuid)
         throws Exception {
      if (clientUuid == null) {
         return true;
      }
      Map extraConfig = vcHelper.getVmExtraConfigByMoid(moid);
      if (extraConfig.get("cloneprep.client.uuid") == null) {
         return true;
      }
      String vmClientUuid = extraConfig.get("cloneprep.client.uuid").toString();
      return vmClientUuid.equals(clientUuid);
   }

   /**
    * Splits on a comma run plus any following spaces or commas; a null argument (option not given)
    * gives an empty list. Example: "a,,b" gives [a, b]. The menus split input on single spaces
    * before parsing, so values here arrive without spaces.
    */
   private static List<String> parseToList(String argument) {
      return argument != null ? Arrays.asList(argument.trim().split(DELIMITER)) : Collections.emptyList();
   }

   /**
    * Builds hierarchicalString with one numbered block per uuid in internalTemplateDelegates. Each
    * block starts with formatMasterVmAndSnapshotInfo for the group's first VM found, plus the
    * prime-tag note if the group was flagged. Below come the template, replicas and parents,
    * indented one, two and three tabs, with a missing template or replica shown as deleted.
    * Numbering starts at 1 and matches the indexes processListedVmsByIndex accepts. The output
    * command saves the same string.
    */
   private void printInternalVmGroups(boolean detect)
         throws Exception {
      if (internalTemplateDelegates == null || internalTemplateDelegates.isEmpty()) {
         if (detect) {
            log.info("Didn't detect any internal VM groups whose prime tag/master VM/snapshot id is missing.");
         } else {
            log.info("No internal VMs found. You are good to go!");
         }
         return;
      }
      hierarchicalString = "";
      if (detect) {
         log.info("Detected internal VM groups whose prime tag/master VM/snapshot is missing:");
      } else {
         log.info("Here are all the internal VM groups:");
      }
      int index = 1;
      // The order of internalTemplateDelegates sets the printed numbering; the submenu index
      // refers to this same order.
      for (String itUuid : internalTemplateDelegates.toArray(new String[0])) {
         String oneSet = "";
         String itMoid = instanceUuidObjectContentMap.get(itUuid) != null ?
               instanceUuidObjectContentMap.get(itUuid).getObj().getValue() : null;
         String internalVmMoid = null;
         // The header VM is the template when found, otherwise the first replica found, otherwise
         // the first parent, the same order getInternalVmMoid uses.
         if (itMoid == null) {
            oneSet += "\t[Internal Template " + itUuid + " Deleted]\r\n";
         } else {
            internalVmMoid = itMoid;
            oneSet += "\t" + vcHelper.getVmName(itMoid) + "\r\n";
         }
         Map<String, List<String>> replicaParents = hierarchicalStructure.get(itUuid);
         for (Map.Entry<String, List<String>> replicaEntry : replicaParents.entrySet()) {
            String replicaUuid = replicaEntry.getKey();
            String replicaMoid = instanceUuidObjectContentMap.get(replicaUuid) != null ?
                  instanceUuidObjectContentMap.get(replicaUuid).getObj().getValue() : null;
            if (replicaMoid == null) {
               oneSet += "\t\t[Replica " + replicaUuid + " Deleted]\r\n";
            } else {
               if (internalVmMoid == null) {
                  internalVmMoid = replicaMoid;
               }
               oneSet += "\t\t" + vcHelper.getVmName(replicaMoid) + "\r\n";
            }
            List<String> parents = replicaEntry.getValue();
            for (String parentUuid : parents) {
               String parentMoid = instanceUuidObjectContentMap.get(parentUuid) != null ?
                     instanceUuidObjectContentMap.get(parentUuid).getObj().getValue() : null;
               // Every parent uuid was put into instanceUuidObjectContentMap while the hierarchy
               // was built, so only templates and replicas can be missing.
               if (internalVmMoid == null) {
                  internalVmMoid = parentMoid;
               }
               oneSet += "\t\t\t" + vcHelper.getVmName(parentMoid) + "\r\n";
            }
         }
         // detect results are concatenated in string and included with uuid
         String additionalInfo = "";
         if (noPrimeTagSet.contains(itUuid)) {
            additionalInfo += "[Prime tag missing or replica deleted]";
         }
         // Example header: "2. " plus the master VM info, then "[Prime tag missing or replica
         // deleted]" if flagged, followed by the group's lines. CRLF breaks carry into the saved
         // file.
         oneSet = "\r\n" + index + ". " + vcHelper.formatMasterVmAndSnapshotInfo(internalVmMoid) + additionalInfo + "\r\n" + oneSet;
         hierarchicalString += oneSet;
         index++;
      }
      log.info(hierarchicalString);
   }

   /**
    * Keeps only groups whose representative VM reports a master VM name equal to masterVmName,
    * ignoring case. Groups with no VM found are kept, and an empty name leaves the list unchanged.
    * The loop runs over an array copy because entries are removed from the list during iteration.
    */
   private void filterInternalVmGroupsByMasterVm(String masterVmName)
      throws Exception {
      if (internalTemplateDelegates == null
         || internalTemplateDelegates.isEmpty()
         || StringUtils.isEmpty(masterVmName)) {
         return;
      }
      for (String itUuid : internalTemplateDelegates.toArray(new String[0])) {
         // get the first non-null internal VM in the group
         String internalVmMoid = getInternalVmMoid(itUuid);
         if (internalVmMoid == null) {
            continue;
         }
         // remove the entry if master VM name doesn't match
         if (!masterVmName.equalsIgnoreCase(vcHelper.getMasterVmName(internalVmMoid))) {
            internalTemplateDelegates.remove(itUuid);
         }
      }
   }

   /**
    * Returns the moid of the group's template if found. Otherwise it walks replicas in map order,
    * returning a found replica or else the first of its parents. It returns null when none of the
    * group's VMs were read.
    */
   private String getInternalVmMoid(String itUuid) {
      String itMoid = instanceUuidObjectContentMap.get(itUuid) != null ?
            instanceUuidObjectContentMap.get(itUuid).getObj().getValue() : null;
      if (itMoid != null) {
         return itMoid;
      }
      Map<String, List<String>> replicaParents = hierarchicalStructure.get(itUuid);
      for (Map.Entry<String, List<String>> replicaEntry : replicaParents.entrySet()) {
         String replicaUuid = replicaEntry.getKey();
         String replicaMoid = instanceUuidObjectContentMap.get(replicaUuid) != null ?
               instanceUuidObjectContentMap.get(replicaUuid).getObj().getValue() : null;
         if (replicaMoid != null) {
            return replicaMoid;
         }
         List<String> parents = replicaEntry.getValue();
         for (String parentUuid : parents) {
            String parentMoid = instanceUuidObjectContentMap.get(parentUuid) != null ?
                  instanceUuidObjectContentMap.get(parentUuid).getObj().getValue() : null;
            if (parentMoid != null) {
               return parentMoid;
            }
         }
      }
      return null;
   }

   private void connect(String vc, String uid, String password, boolean disableHostnameVeri)
         throws Exception {
      log.info("Connecting to vCenter [" + vc + "]...");
      vcHelper.connect("https://" + vc + "/sdk", uid, password, disableHostnameVeri);
      log.info("vCenter Connected.");
   }

   /**
    * Creates and fills all five Options sets, so it must run before any parse or help printing.
    * The all option built first is shared by both unprotect/delete sets, while list gets its own
    * all with different text. help is added to four sets.
    */
   private static void buildOptions() {
      connectOptions = new Options();
      Option opt = Option.builder("vc")
            .desc("*vCenter hostname/ip")
            .argName("vCenter name | IP")
            .required()
            .hasArg()
            .build();
      connectOptions.addOption(opt);
      opt = Option.builder("uid")
            .desc("*vCenter User Id")
            .required()
            .argName("UID")
            .hasArg()
            .build();
      connectOptions.addOption(opt);
      opt = Option.builder("clientId")
            .desc("Instant Clone Client Id (Optional)")
            .hasArg()
            .argName("CLIENT_ID")
            .build();
      connectOptions.addOption(opt);
      opt = Option.builder("skipCertVeri")
            .desc("Skip Certification Verification (Optional)")
            .build();
      connectOptions.addOption(opt);
      opt = Option.builder("horizonCloud")
            .desc("Is Horizon Cloud environment? (Optional)")
            .build();
      connectOptions.addOption(opt);

      listOptions = new Options();
      mainMenuActionOptions = new Options();
      outputOptions = new Options();
      listMenuActionOptions = new Options();

      // The filter options go only into the main-menu set; the list submenu picks groups by index
      // or all instead.
      opt = Option.builder(AD_DOMAIN_SHORT)
            .desc("Domain Names (Optional)")
            .hasArg()
            .argName("multiple domain names separated by ',' no space")
            .build();
      opt.setLongOpt(AD_DOMAIN);
      mainMenuActionOptions.addOption(opt);

      opt = Option.builder(HOST_SHORT)
            .desc("Host Names (Optional)")
            .hasArg()
            .argName("multiple host names separated by ',' no space")
            .build();
      opt.setLongOpt(HOST);
      mainMenuActionOptions.addOption(opt);

      opt = Option.builder(DATASTORE_SHORT)
            .desc("Datastore Names (Optional)")
            .hasArg()
            .argName("multiple datastore names separated by ',' no space")
            .build();
      opt.setLongOpt(DATASTORE);
      mainMenuActionOptions.addOption(opt);

      opt = Option.builder(VMTYPE_SHORT)
         .desc("Internal VM types (Optional) : template, replica, parent")
         .hasArg()
         .argName("multiple VM types separated by ',' no space")
         .build();
      opt.setLongOpt(VMTYPE);
      mainMenuActionOptions.addOption(opt);

      opt = Option.builder(VMNAME_SHORT)
            .desc("VM Names (Optional)")
            .hasArg()
            .argName("multiple VM names separated by ',' no space")
            .build();
      opt.setLongOpt(VMNAME);
      mainMenuActionOptions.addOption(opt);

      opt = Option.builder(OPTION_WITHFOLDERS_SHORT)
            .desc("Process folders also (Optional)")
            .build();
      opt.setLongOpt(OPTION_WITHFOLDERS);
      mainMenuActionOptions.addOption(opt);

      // The same Option instance goes into both sets, so its description is shared.
      opt = Option.builder(OPTION_ALL)
            .desc("Process all the listed internal VMs (Optional)")
            .build();
      listMenuActionOptions.addOption(opt);
      mainMenuActionOptions.addOption(opt);

      opt = Option.builder(OPTION_ALL)
            .desc("List all the internal VM groups (Optional)")
            .build();
      listOptions.addOption(opt);

      opt = Option.builder(OPTION_FILE_SHORT)
            .desc("*File Name")
            .argName("File name with path, to save all the internal VM groups")
            .hasArg()
            .build();
      opt.setLongOpt(OPTION_FILE);
      outputOptions.addOption(opt);

      opt = Option.builder(OPTION_INDEX_SHORT)
            .desc("Index of the Internal VM Group")
            .argName("Index of internal VM group in the result list (Optional)")
            .hasArg()
            .build();
      opt.setLongOpt(OPTION_INDEX);
      listMenuActionOptions.addOption(opt);

      opt = Option.builder(OPTION_DETECT_SHORT)
            .desc("List all the internal VM groups with parts missing (Optional)")
            .build();
      opt.setLongOpt(OPTION_DETECT);
      listOptions.addOption(opt);

      opt = Option.builder(OPTION_GOLDEN_IMAGE_SHORT)
         .desc("Golden Image name to filter out internal VMs")
         .hasArg()
         .build();
      opt.setLongOpt(OPTION_GOLDEN_IMAGE);
      listOptions.addOption(opt);

      opt = Option.builder(OPTION_HELP_SHORT)
            .desc("Print out the available usage & options for this command (Optional)")
            .build();
      opt.setLongOpt(OPTION_HELP);
      // the help option is available in every menu command
      listOptions.addOption(opt);
      mainMenuActionOptions.addOption(opt);
      listMenuActionOptions.addOption(opt);
      outputOptions.addOption(opt);
   }

   /**
    * Parses the program arguments, reads the password, connects and records clientId and the
    * horizonCloud flag. It then loops on main-menu commands until exit. A missing required
    * argument throws ParseException to the outer catch, which logs it and prints the connection
    * usage because nothing is connected.
    */
   public static void main(String[] args) {
      try {
         if (console == null) {
            log.info("Console required to read passwords");
            System.exit(0);
         }
         buildOptions();
         formatter.setWidth(10000);
         formatter.setOptionComparator(null);
         // if validation failed, a parse exception would be thrown, and usage information would be printed as well
         CommandLine line = parser.parse(connectOptions, args);
         IcCleanup icCleanup = new IcCleanup();

         char[] password = console.readPassword("Please enter vCenter Password:");
         icCleanup.connect(line.getOptionValue("vc"), line.getOptionValue("uid"), new String(password),
               line.hasOption("skipCertVeri"));
         // Overwrites the password characters once connect has returned.
         Arrays.fill(password, ' ');
         String clientId = line.getOptionValue("clientId");
         isHorizonCloud = line.hasOption("horizonCloud");

         // deal with main entry
         mainMenu();
         String command = null;
         String commandInput = null;
         while (true) {
            System.out.print("\r\n> Please input the command (list/unprotect/delete/exit):");
            commandInput = console.readLine();
            log.debug("User executed main menu command: " + commandInput);
            // The first token is the command and the whole array goes to the parser, so options
            // must be separated by single spaces.
            String[] input = commandInput.split(" ");

            command = input[0];
            command = command.toLowerCase();

            // if exit, handle this task and then exit
            if (command.equals(ACTION_EXIT)) {
               vcHelper.disconnect();
               log.info("vCenter disconnected!");
               System.out.println("Thank you for using Instant Clone Cleanup Tool! Have a great day!");
               return;
            }
            try {
               // Only list, unprotect and delete reach the parser from the main menu.
               if (!command.equals(ACTION_LIST) && !command.equals(ACTION_UNPROTECT) && !command.equals(ACTION_DELETE)) {
                  log.warn("Unrecognized command " + command + ". Please try again.");
                  continue;
               }
               if (command.equals(ACTION_LIST)) {
                  line = parser.parse(listOptions, input);
               } else {
                  line = parser.parse(mainMenuActionOptions, input);
                  // optionMap is rebuilt from this command alone, so filters never carry over
                  // between commands. list leaves it untouched because listing ignores filters.
                  extractActionOptions(line);
               }

               // if help option is specified, only print out its usage and skip check
               if (line.hasOption("h")) {
                  printActionHelp(command, false);
                  continue;
               }

               // unprotect and delete command can still be executed if the optionMap is empty but user explicitly
               // specified option ALL
               if ((command.equals(ACTION_UNPROTECT) || command.equals(ACTION_DELETE))
                  && optionMap.isEmpty()
                  && !line.hasOption(OPTION_ALL)) {
                  log.info("You haven't specify any option to narrow down internal VMs. Please use -"
                        + OPTION_ALL + " to explicitly " + command + " all of them.");
                  continue;
               }

               // With the horizonCloud flag set, main-menu unprotect and delete are refused
               // outright; only list followed by the submenu can act.
               if (isHorizonCloud && (command.equals(ACTION_UNPROTECT) || command.equals(ACTION_DELETE))) {
                  log.info("Since this is a Horizon Cloud environment, " + command +
                     " operation is not supported on all (used and unused) internal VM groups.");
                  log.info("Please use list -" + OPTION_DETECT_SHORT + "/--" + OPTION_DETECT +
                     " to list out all internal VM groups which are not used by any assignment.");
                  log.info("Following this, you can use the " + command + " -" +
                     OPTION_ALL +" command to " + command + " all internal VM groups which are not used by any assignment.");
                  continue;
               }

               // The folder flag is tested by its short name; listOptions has no such option, so
               // list always passes false.
               icCleanup.processItems(command, clientId, optionMap, line.hasOption(OPTION_WITHFOLDERS_SHORT));

               // for list, processItems() fills hierarchicalStructure (internal template uuid -> replicas -> parents);
               // internalTemplateDelegates is then filled with all groups or, with detect, only the groups
               // with prime tag missing or invalid snapshot
               if (command.equals(ACTION_LIST)) {
                  // internalTemplateDelegates was emptied by buildHierarchialStructure during
                  // processItems, so it holds only this run's groups. Uuids flagged in both sets
                  // are added once, and order follows HashSet iteration.
                  if (line.hasOption(OPTION_DETECT_SHORT)) {
                     icCleanup.detectVms();
                     // now it includes both prime tag missing and invalid snapshot groups
                     for (String itUuid : noPrimeTagSet) {
                        internalTemplateDelegates.add(itUuid);
                     }
                     for (String itUuid : notValidSnapshotSet) {
                        if (!noPrimeTagSet.contains(itUuid)) {
                           internalTemplateDelegates.add(itUuid);
                        }
                     }
                  } else {
                     for (String itUuid : hierarchicalStructure.keySet()) {
                        internalTemplateDelegates.add(itUuid);
                     }
                  }

                  // Filtering runs before printing, so the printed numbers are the indexes the
                  // submenu works with.
                  if (line.hasOption(OPTION_GOLDEN_IMAGE_SHORT)) {
                     icCleanup.filterInternalVmGroupsByMasterVm(line.getOptionValue(OPTION_GOLDEN_IMAGE));
                  }

                  // print either all of the listed groups, or listed groups with parts missing
                  icCleanup.printInternalVmGroups(line.hasOption(OPTION_DETECT_SHORT));

                  // if there are any results (unfiltered or filtered), process them further
                  if (!internalTemplateDelegates.isEmpty()) {
                     // The submenu works on the groups just printed; after back, the main-menu
                     // banner is shown again.
                     icCleanup.processListedVms(line.hasOption(OPTION_DETECT_SHORT));

                     // users still can continue list vms on main menu
                     mainMenu();
                  }
               }
            } catch (ParseException e) {
               log.warn("Wrong options for command " + command + ". Please try again.");
            }
         }
      } catch (Exception e) {
         // A certificate problem is recognised by a CertificateException two levels down the cause
         // chain; it gets a hint instead of a stack trace.
         if (e.getCause() != null
               && e.getCause().getCause() != null
               && e.getCause().getCause() instanceof CertificateException) {
            log.info("Certification Error! It might be caused by the vCenter hostname/ip you entered doesn't "
                  + "match with this vCenter's certificate. Please retry the command with a correct hostname or with option -skipCertVeri.");
         } else {
            log.error(e);
            // Connection usage is printed when the failure left no open vCenter connection, for
            // example a missing -vc argument.
            if (vcHelper == null || !vcHelper.isConnected()) {
               vcHelp();
            }
         }
      }
   }

   /**
    * List-submenu loop over the groups in internalTemplateDelegates. back returns to the main
    * menu. output saves the printed text. unprotect and delete take either -all or -index, with
    * all winning if both are given. A non-numeric index is caught as NumberFormatException and the
    * loop continues.
    */
   private void processListedVms(boolean detect) {
      listMenu();
      String command = null;
      String commandInput = null;
      while (true) {
         System.out.print("\r\n> list> Please input the command (" + ACTION_UNPROTECT + "/" + ACTION_DELETE + "/" + ACTION_OUTPUT + "/" + ACTION_BACK
               + "):");
         commandInput = console.readLine();
         log.debug("User executed list menu command: " + commandInput);
         String[] input = commandInput.split(" ");

         command = input[0];
         command = command.toLowerCase();

         // if back on list menu, back to main menu
         if (command.equals(ACTION_BACK)) {
            return;
         }
         try {

            // Each submenu command is parsed against its own set: index and all for
            // unprotect/delete, file for output.
            if (!command.equals(ACTION_UNPROTECT) && !command.equals(ACTION_DELETE) && !command.equals(ACTION_OUTPUT)) {
               log.warn("Unrecognized command " + command + ". Please try again.");
               continue;
            }
            CommandLine line = null;
            if (command.equals(ACTION_UNPROTECT) || command.equals(ACTION_DELETE)) {
               line = parser.parse(listMenuActionOptions, input);
            } else {
               line = parser.parse(outputOptions, input);
            }


            // if help option is specified, only print out its usage and skip check
            if (line.hasOption("h")) {
               printActionHelp(command, true);
               continue;
            }

            // if user wants to output listed vms, output them to a disk file and on to parsing next command
            if (command.equals(ACTION_OUTPUT)) {
               if (line.hasOption(OPTION_FILE_SHORT)) {
                  String fileName = line.getOptionValue(OPTION_FILE);
                  saveDetectedVms(fileName);
               } else {
                  log.warn("File name is required. Please use -" + OPTION_FILE_SHORT + "/--" + OPTION_FILE + " to specify a disk file.");
               }
               continue;
            }

            if (line.hasOption(OPTION_ALL)) {
               // With the horizonCloud flag set, -all is allowed only when the list was run with
               // detect; otherwise the loop breaks, leaving the submenu just as back does.
               if (isHorizonCloud && !detect) {
                  log.info("Since this is a Horizon Cloud environment, " + command +
                     " operation is not supported on all (used and unused) internal VM groups.");
                  log.info("Please use list -" + OPTION_DETECT_SHORT + "/--" + OPTION_DETECT +
                     " to list out all internal VM groups which are not used by any assignment.");
                  log.info("Following this, you can use the " + command + " -" + OPTION_ALL +
                     " command to " + command + " all internal VM groups which are not used by any assignment.");
                  break;
               }
               // if user wants to handle all of the listed vms, handle them all
               processAllListedVms(command);
            } else if (line.hasOption(OPTION_INDEX_SHORT)) {
               // The index is passed through unchecked here; processListedVmsByIndex checks its
               // range.
               int index = Integer.parseInt(line.getOptionValue(OPTION_INDEX));
               // if user wants to handle listed vms by index, only handle the corresponding group
               processListedVmsByIndex(command, index);
            } else {
               log.info("You haven't specify the index of the internal VM group. Please use -" + OPTION_ALL
                     + " to explicitly " + command + " all of the internal VM groups.");
            }
         } catch (ParseException | NumberFormatException e) {
            log.warn("Wrong options for command " + command + ". Please try again.");
         }
      }
   }

   /**
    * Collects every found VM of every listed group (template, replicas and parents), unprotects
    * them without counting, then deletes them for delete. Unlike the by-index path, it does not
    * ask for confirmation. Groups that are not listed are never touched.
    */
   private void processAllListedVms(String command) {
      List<ObjectContent> vmsToDelete = new ArrayList<ObjectContent>();
      for (String itUuid : internalTemplateDelegates) {
         ObjectContent itOc = instanceUuidObjectContentMap.get(itUuid);
         if (itOc != null) {
            vmsToDelete.add(itOc);
         }
         Map<String, List<String>> replicaParents = hierarchicalStructure.get(itUuid);
         for (Map.Entry<String, List<String>> replicaEntry : replicaParents.entrySet()) {
            String replicaUuid = replicaEntry.getKey();
            ObjectContent replicaOc = instanceUuidObjectContentMap.get(replicaUuid);
            if (replicaOc != null) {
               vmsToDelete.add(replicaOc);
            }
            List<String> parents = replicaEntry.getValue();
            for (String parentUuid : parents) {
               ObjectContent parentOc = instanceUuidObjectContentMap.get(parentUuid);
               if (parentOc != null) {
                  vmsToDelete.add(parentOc);
               }
            }
         }
      }
      unprotectVms(vmsToDelete,false);
      if (command.equals(ACTION_DELETE)) {
         deleteVms(vmsToDelete);
      }
      log.info("All the listed internal VM groups have been successuflly " + getPastTenseForm(command) + ".");
   }

   /**
    * Reads one line and returns true only for the command in upper case; example: delete needs
    * exactly "DELETE", so "Delete" or a null read returns false.
    */
   private static boolean confirmAction(String command) {
      log.info("*WARNING*  " + command + " command will " + command + " all internal VMs associated with this index.");
      log.info("Type '" + command.toUpperCase() + "' (case-sensitive) to continue this operation.");
      String confirmationInput = console.readLine();
      return (command.toUpperCase().equals(confirmationInput));
   }

   /**
    * Example: "list" would give "listed" through the fallback; unprotect and delete have fixed
    * forms.
    */
   private String getPastTenseForm(String action) {
      if (action.equals(ACTION_UNPROTECT)) {
         return "unprotected";
      } else if (action.equals(ACTION_DELETE)) {
         return "deleted";
      }
      // add 'ed' at the end, if above actions are not provided
      return action + "ed";
   }

   // Unprotects (and for delete, also deletes) every VM of the listed internal VM group at the given
   // 1-based index: the internal template, its replicas and their parents. Requires user confirmation.
   private void processListedVmsByIndex(String command, int index) {
      // The range check comes before the prompt, so an invalid index never asks for confirmation.
      // Example: with three groups listed, 1 to 3 are accepted and 2 maps to
      // internalTemplateDelegates.get(1).
      if (index < 1 || index > internalTemplateDelegates.size()) {
         log.warn("Index out of range. Please try again.");
         return;
      }
      if (!confirmAction(command)) {
         log.info("User did not confirm action. Aborting " + command);
         return;
      }

      String itUuid = internalTemplateDelegates.get(index-1);
      List<ObjectContent> vmsToDelete = new ArrayList<ObjectContent>();
      ObjectContent itOc = instanceUuidObjectContentMap.get(itUuid);
      if (itOc != null) {
         vmsToDelete.add(itOc);
      }
      Map<String, List<String>> replicaParents = hierarchicalStructure.get(itUuid);
      for (Map.Entry<String, List<String>> replicaEntry : replicaParents.entrySet()) {
         String replicaUuid = replicaEntry.getKey();
         ObjectContent replicaOc = instanceUuidObjectContentMap.get(replicaUuid);
         if (replicaOc != null) {
            vmsToDelete.add(replicaOc);
         }
         List<String> parents = replicaEntry.getValue();
         for (String parentUuid : parents) {
            ObjectContent parentOc = instanceUuidObjectContentMap.get(parentUuid);
            if (parentOc != null) {
               vmsToDelete.add(parentOc);
            }
         }
      }
      unprotectVms(vmsToDelete, false);
      if (command.equals(ACTION_DELETE)) {
         deleteVms(vmsToDelete);
      }
      log.info("The specified group of internal VMs, with index " + index + " has been successuflly " + getPastTenseForm(command) + ".");
   }

   /**
    * Writes the text last printed by printInternalVmGroups; FileWriter replaces any existing file
    * of that name. An empty string means nothing has been printed. An IOException is logged and
    * the success message is skipped.
    */
   private void saveDetectedVms(String fileName) {
      if (hierarchicalString.isEmpty()) {
         log.info("No internal VM groups to save.");
         return;
      }
      try {
         FileWriter fw = new FileWriter(fileName);
         fw.write(hierarchicalString);
         fw.close();
      } catch (IOException e) {
         log.info("Error creating file " + fileName + ".");
         return;
      }
      log.info("File " + fileName + " was successuflly saved.");
   }

   /**
    * Chooses the help text by command and menu: list help only from the main menu, output help
    * only from the submenu, and unprotect/delete with the option set of whichever menu called.
    * Anything else gets the unrecognized-command warning.
    */
   private static void printActionHelp(String command, boolean listMenu) {
      if (command.equals(ACTION_LIST) && !listMenu) {
         listHelp();
      } else if (command.equals(ACTION_OUTPUT) && listMenu) {
         outputHelp();
      } else if (!command.equals(ACTION_UNPROTECT) && !command.equals(ACTION_DELETE)) {
         log.warn("Unrecognized command " + command + ". Please try again.");
      } else {
         if (!listMenu) {
            mainMenuActionHelp(command);
         } else {
            listedVmsActionHelp(command);
         }
      }
   }

   /**
    * The file option is shown as required, though parsing does not enforce it; processListedVms
    * checks for it instead.
    */
   private static void outputHelp() {
      formatter.printHelp(ACTION_OUTPUT, "Output Listed Internal VM Groups to a Disk File\r\n"
            + "Available options:", outputOptions, "\n* Required arguments", true);
   }

   private static void listHelp() {
      formatter.printHelp(ACTION_LIST, "List Internal VM Groups for ClonePrep\r\n" + "Available options:", listOptions,
            "\nIf no options specified, all internal VM groups will be listed (same as using -"
                  + OPTION_ALL + " option)", true);
   }

   /**
    * Usage for the program arguments, shown when a failure leaves no vCenter connection.
    */
   private static void vcHelp() {
      formatter.printHelp("iccleanup.cmd", "Log into vCenter Server First\r\n" + "Available options:", connectOptions,
            "\n* Required arguments", true);
   }

   private static void mainMenuActionHelp(String command) {
      formatter.printHelp(command, "\nProcess Specified Internal VMs for ClonePrep\r\n" + "Available options:",
            mainMenuActionOptions,
            "\nWarning: if you want to " + command + " all the internal VMs, specify -" + OPTION_ALL + " option", true);
   }

   private static void listedVmsActionHelp(String command) {
      formatter.printHelp(command, "\nProcess Specified Internal VMs for ClonePrep\r\n" + "Available options:",
            listMenuActionOptions,
            "\nIf you want to " + command + " all the listed internal VMs, specify -" + OPTION_ALL + " option", true);
   }

   /**
    * Clears optionMap and refills it from the long option names, storing only non-empty lists. An
    * empty optionMap therefore means no filter was given, which main checks before requiring -all.
    */
   private static void extractActionOptions(CommandLine line) {
      optionMap.clear();
      for (String option : vmOptions) {
         List<String> values = parseToList(line.getOptionValue(option));
         if (values != null && !values.isEmpty()) {
            optionMap.put(option, values);
         }
      }
   }

   /**
    * Banner shown at startup and again after the list submenu returns.
    */
   private static void mainMenu() {
      System.out.println("\r\n ****************************************************************************************************\r\n" +
            " * Welcome to Instant Clone Cleanup Tool. Available commands:                                       *\r\n" +
            " * list:               list some or all internal VMs and present them in a hierarchical structure   *\r\n" +
            " * unprotect:          unprotect some or all internal VMs; might include the folders                *\r\n" +
            " * delete:             delete some or all internal VMs; might include the folders                   *\r\n" +
            " * exit:               exit the program                                                             *\r\n" +
            " * For more help please use -" + OPTION_HELP_SHORT + "/--" + OPTION_HELP + " as option                                                     *\r\n" +
            " ****************************************************************************************************");
   }

   /**
    * Banner shown when the list submenu opens.
    */
   private static void listMenu() {
      System.out.println("\r\n *******************************************************************************\r\n" +
            " * What do you want to do with these internal VM groups? Available commands:   *\r\n" +
            " * " + ACTION_UNPROTECT + ":          unprotect some or all internal VM groups                *\r\n" +
            " * " + ACTION_DELETE + ":             delete some or all internal VM groups                   *\r\n" +
            " * " + ACTION_OUTPUT + ":             output all internal VM groups to a disk file            *\r\n" +
            " * " + ACTION_BACK + ":               return to main menu                                     *\r\n" +
            " * For more help please use -" + OPTION_HELP_SHORT + "/--" + OPTION_HELP + " as option                                *\r\n" +
            " *******************************************************************************");
   }
}
