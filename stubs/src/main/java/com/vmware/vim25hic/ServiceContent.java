/*
 * Stand-in for the vSphere SDK data object ServiceContent (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Holds only part of the SDK's ServiceContent, which also carries further references such as
 * licenseManager and userDirectory. Code that needs one of those finds no getter here. The getters
 * shown return whatever was set, or null if it never was, as the SDK's do.
 */
public class ServiceContent {

   protected AboutInfo about;
   protected ManagedObjectReference sessionManager;
   protected ManagedObjectReference propertyCollector;
   protected ManagedObjectReference rootFolder;
   protected ManagedObjectReference searchIndex;
   protected ManagedObjectReference fileManager;
   protected ManagedObjectReference guestOperationsManager;
   protected ManagedObjectReference authorizationManager;
   protected ManagedObjectReference customFieldsManager;
   protected ManagedObjectReference viewManager;
   protected ManagedObjectReference cryptoManager;
   protected ManagedObjectReference alarmManager;
   protected ManagedObjectReference customizationSpecManager;
   protected ManagedObjectReference eventManager;
   protected ManagedObjectReference perfManager;
   protected ManagedObjectReference setting;
   protected ManagedObjectReference taskManager;

   public ServiceContent() {
   }

   public AboutInfo getAbout() {
      return about;
   }

   public void setAbout(AboutInfo value) {
      this.about = value;
   }

   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }

   public void setSessionManager(ManagedObjectReference value) {
      this.sessionManager = value;
   }

   public ManagedObjectReference getPropertyCollector() {
      return propertyCollector;
   }

   public void setPropertyCollector(ManagedObjectReference value) {
      this.propertyCollector = value;
   }

   public ManagedObjectReference getRootFolder() {
      return rootFolder;
   }

   public void setRootFolder(ManagedObjectReference value) {
      this.rootFolder = value;
   }

   public ManagedObjectReference getSearchIndex() {
      return searchIndex;
   }

   public void setSearchIndex(ManagedObjectReference value) {
      this.searchIndex = value;
   }

   public ManagedObjectReference getFileManager() {
      return fileManager;
   }

   public void setFileManager(ManagedObjectReference value) {
      this.fileManager = value;
   }

   public ManagedObjectReference getGuestOperationsManager() {
      return guestOperationsManager;
   }

   public void setGuestOperationsManager(ManagedObjectReference value) {
      this.guestOperationsManager = value;
   }

   public ManagedObjectReference getAuthorizationManager() {
      return authorizationManager;
   }

   public void setAuthorizationManager(ManagedObjectReference value) {
      this.authorizationManager = value;
   }

   public ManagedObjectReference getCustomFieldsManager() {
      return customFieldsManager;
   }

   public void setCustomFieldsManager(ManagedObjectReference value) {
      this.customFieldsManager = value;
   }

   public ManagedObjectReference getViewManager() {
      return viewManager;
   }

   public void setViewManager(ManagedObjectReference value) {
      this.viewManager = value;
   }

   public ManagedObjectReference getCryptoManager() {
      return cryptoManager;
   }

   public void setCryptoManager(ManagedObjectReference value) {
      this.cryptoManager = value;
   }

   public ManagedObjectReference getAlarmManager() {
      return alarmManager;
   }

   public void setAlarmManager(ManagedObjectReference value) {
      this.alarmManager = value;
   }

   public ManagedObjectReference getCustomizationSpecManager() {
      return customizationSpecManager;
   }

   public void setCustomizationSpecManager(ManagedObjectReference value) {
      this.customizationSpecManager = value;
   }

   public ManagedObjectReference getEventManager() {
      return eventManager;
   }

   public void setEventManager(ManagedObjectReference value) {
      this.eventManager = value;
   }

   public ManagedObjectReference getPerfManager() {
      return perfManager;
   }

   public void setPerfManager(ManagedObjectReference value) {
      this.perfManager = value;
   }

   public ManagedObjectReference getSetting() {
      return setting;
   }

   public void setSetting(ManagedObjectReference value) {
      this.setting = value;
   }

   public ManagedObjectReference getTaskManager() {
      return taskManager;
   }

   public void setTaskManager(ManagedObjectReference value) {
      this.taskManager = value;
   }
}
