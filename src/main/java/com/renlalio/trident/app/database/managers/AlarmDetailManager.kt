/*
 * Records alarm history for a glucose sensor as rows of AlarmDetailEntity in Realm, and announces
 * each new row on the event bus as an LVDataUploadEvent with the row id and the ALARM_DETAIL
 * storage key. Readings come in through handleRealtimeReading, which handles fixed-low, low and
 * high alarms. Signal-loss notifications come in through handleAlarmNotify, and alarm resets
 * through onAlarmReset. Each handler compares the incoming state with findLatest, the row with the
 * highest id of any alarm type, and then either writes a new row or does nothing. Rows are never
 * edited in place: an "update" is also a new row from createAlarmDetail, which takes the next id
 * from SequenceManager and persists it at once. Shared state is read from Bootstrapper: the event
 * bus, plus the alarm manager's state map, flags and state-changed marker.
 */
package com.renlalio.trident.app.database.managers

import com.renlalio.trident.app.database.RealmDatabaseConfig
import com.renlalio.trident.app.database.managers.AlarmMapIndex as AlarmStateMapIndex
import com.renlalio.trident.app.database.ext.getDefaultRealm
import com.renlalio.trident.app.database.ext.insertOrUpdate
import com.renlalio.trident.app.entities.AlarmDetailEntity
import com.renlalio.trident.app.frameworks.alarms.events.AMAlarmNotifyEvent
import com.renlalio.trident.app.frameworks.alarms.events.AMAlarmReset
import com.renlalio.trident.app.frameworks.core.AppClock
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.frameworks.mobileservices.libre3.events.MSLibre3RealtimeReadingEvent
import com.renlalio.trident.app.frameworks.utils.Logger
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.upload.libreView.LVDataUploadEvent
import com.renlalio.trident.app.upload.model.BaseEntryBuilder
import com.renlalio.trident.app.util.RealtimeReadingEventUtil
import io.realm.Sort
import io.realm.kotlin.where
import java.util.Arrays
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object AlarmDetailManager : BaseDatabaseManager() {

  /**
   * Taken from Bootstrapper once, when the object is first initialised; every handler sends its
   * upload events through this bus.
   */
  private var eventBus : EventBus = Bootstrapper.eventBus

  /**
   * Tag passed to Logger.error when a state map is missing or empty.
   */
  private val TAG = AlarmDetailManager::class.java.name




//region Actions


  private fun buildUpdatedAlarmFromReading(
         state : Int,
    alarmDetailEntity : AlarmDetailEntity,
         episodeFlag : Int,
         alarmType : AlarmType,
         event : MSLibre3RealtimeReadingEvent
  ) : AlarmDetailEntity?
  {

    // Decides whether a reading of the same alarm type as the latest stored row is worth
    // recording, and if so writes a new row and returns it; otherwise it returns null and writes
    // nothing. The previous episode and presented flags come from that stored row. The new flags
    // come from the event's own episode, remove and present bitmasks, not from the state-map
    // values the caller read.
    val lastIsInEpisode = alarmDetailEntity.isInEpisode
    val lastIsPresented = alarmDetailEntity.isPresented

    var newIsPresented : Boolean = false
    var newIsDismissed : Boolean = false
    var newIsUserCleared : Boolean = false
    var newIsCleared : Boolean = false
    var newIsInEpisode : Boolean = false
    var newIsAutoDismissed : Boolean = false
    // RealtimeReadingEventUtil maps the alarm type and a flag word to a single boolean, so each
    // alarm type reads its own part of the shared flag fields.
    newIsInEpisode = RealtimeReadingEventUtil.isInEpisode(alarmType, event.alarmEpisodeFlag)
    newIsCleared = RealtimeReadingEventUtil.isCleared(alarmType, event.alarmRemoveFlag)
    newIsPresented = RealtimeReadingEventUtil.isPresented(alarmType, event.alarmPresentFlag)

    // The state argument is the raw AlarmState value that the caller read from the state map for
    // the chosen alarm.
    if (state == AlarmState.ALARM_STATE_USER_CLEARED.rawValue)
    {
      newIsUserCleared = true
    }
    // Snoozed counts as dismissed here, but signal-loss alarms never get the dismissed flag from
    // this rule.
    if ((alarmType != AlarmType.ALARM_SIGNAL_LOSS) && (state == AlarmState.ALARM_STATE_DISMISSED.rawValue || state == AlarmState.ALARM_STATE_SNOOZED.rawValue))
    {
      newIsDismissed = true
    }
    if (state == AlarmState.ALARM_STATE_AUTO_DISMISSED.rawValue)
    {
      newIsAutoDismissed = true
    }



    "lastIsInEpisode ::>$lastIsInEpisode"
    "lastIsPresented ::>$lastIsPresented"
    "newIsPresented ::>$newIsPresented"
    "newIsInEpisode ::>$newIsInEpisode"
    "newIsUserCleared ::>$newIsUserCleared"
    "newIsDismissed ::>$newIsDismissed"
    "New AlarmType ::>${alarmType.name}"


    // A change is recorded whenever the new reading is both presented and in episode. If the last
    // row was both in episode and presented, dismissal, user clear or clear also count. Example:
    // last row in episode and presented, new state DISMISSED, so true. Example: last row not in
    // episode, new reading presented but not in episode, so false.
    val stateChanged =  if(lastIsInEpisode)
    {
      if(lastIsPresented)
      {
        if(newIsDismissed ||
           newIsUserCleared )
        {
          true
        }
        else
        {
          if(newIsCleared)
          {
            true
          }
          else
          {
            if(newIsPresented && newIsInEpisode)
            {
              true
            }
           else
           {
             false
           }

           }
        }
      }
      else
      {
        if(newIsPresented && newIsInEpisode)
        {
          true
        }
        else
        {
          false
        }
      }
    }
    else
    {
      if(newIsPresented && newIsInEpisode)
      {
       true
      }
     else
     {
       false
     }
    }


    "stateChanged ::>$stateChanged"

    if (stateChanged)
    {

      {  (alarmType.name + " isCleared = " + newIsCleared + " \n "
                 + "isInEpisode = " + newIsInEpisode + " \n "
                 + "isPresented = " + newIsPresented + " \n "
                 + "isDismissed = " + newIsDismissed + " \n "
                 + "isUserCleared = " + newIsUserCleared + " \n "
                 + "isAutoDismissed = " + newIsAutoDismissed)

      }


        // The record number is derived from the event's life count and the sensor serial number,
        // so rows from the same reading share a key with other uploaded entries.
        val alarmLifeCount = event.lifeCount
        val recordNumber = BaseEntryBuilder.generateRecordNumber(alarmLifeCount, event.serialNumber)

        // Writes a fresh row with a new sequence id rather than changing the row passed in;
        // isUserDismissed is always false on this path.
        var alarmDetails = createAlarmDetail(
                                             lifeCount = alarmLifeCount,
                                             recordNumber = recordNumber,
                                             timestampUTC = event.localTime,
                                             alarmType = alarmType.rawValue,
                                             isCleared = newIsCleared,
                                             isDismissed = newIsDismissed,
                                             isInEpisode = newIsInEpisode,
                                             isPresented = newIsPresented,
                                             isUserCleared = newIsUserCleared,
                                             isUserDismissed = false,
                                             clearFlag = event.alarmRemoveFlag,
                                             episodeFlag = event.alarmEpisodeFlag,
                                             isAutoDismissed = newIsAutoDismissed
        )
        return alarmDetails
      }
    else
    {
      return null
    }
  }

//endregion



//region Actions


  private fun createAlarmFromReading(
  state : Int,
       episodeFlag : Int,
       alarmType : AlarmType,
       event : MSLibre3RealtimeReadingEvent
   ) : AlarmDetailEntity {

    // Builds and persists a row for a reading without comparing it to any earlier row. The caller
    // uses it when there is no stored row, or when the alarm type differs from the latest row's
    // type. It derives its flags exactly as buildUpdatedAlarmFromReading does.
    var newIsPresented : Boolean = false
    var newIsDismissed : Boolean = false
    var newIsUserCleared : Boolean = false
    var newIsCleared : Boolean = false
    var newIsInEpisode : Boolean = false
    var newIsAutoDismissed : Boolean = false

    newIsInEpisode = RealtimeReadingEventUtil.isInEpisode(alarmType, event.alarmEpisodeFlag)
    newIsPresented = RealtimeReadingEventUtil.isPresented(alarmType, event.alarmPresentFlag)
    newIsCleared = RealtimeReadingEventUtil.isCleared(alarmType, event.alarmRemoveFlag)

    if (state == AlarmState.ALARM_STATE_USER_CLEARED.rawValue)
    {
      newIsUserCleared = true
    }
    if ((alarmType != AlarmType.ALARM_SIGNAL_LOSS) && (state == AlarmState.ALARM_STATE_DISMISSED.rawValue || state == AlarmState.ALARM_STATE_SNOOZED.rawValue))
    {
      newIsDismissed = true
    }
    if (state == AlarmState.ALARM_STATE_AUTO_DISMISSED.rawValue)
    {
      newIsAutoDismissed = true
    }


    {  (alarmType.name + " isCleared = " + newIsCleared + " \n "
               + "isInEpisode = " + newIsInEpisode + "  \n "
               + "isPresented = " + newIsPresented + " \n "
               + "isDismissed = " + newIsDismissed + "  \n "
               + "isUserCleared = " + newIsUserCleared + "  \n "
               + "isAutoDismissed = " + newIsAutoDismissed)
    }

    // Life count and record number come from the reading event itself, so they do not depend on
    // the glucose reading store.
    val alarmLifeCount = event.lifeCount

    val recordNumber = BaseEntryBuilder.generateRecordNumber(alarmLifeCount, event.serialNumber)
        // The row is written by createAlarmDetail before it is returned, so the id is already set
        // when the caller sends its upload event.
        var alarmDetails = createAlarmDetail(
                                              lifeCount = alarmLifeCount,
                                              recordNumber = recordNumber,
                                              timestampUTC = event.localTime,
                                              alarmType = alarmType.rawValue,
                                              isCleared = newIsCleared,
                                              isDismissed = newIsDismissed,
                                              isInEpisode = newIsInEpisode,
                                              isPresented = newIsPresented,
                                              isUserCleared = newIsUserCleared,
                                              isUserDismissed = false,
                                              clearFlag = event.alarmRemoveFlag,
                                              episodeFlag = event.alarmEpisodeFlag,
                                              isAutoDismissed = newIsAutoDismissed
                                            )
    return alarmDetails

  }


//endregion

//region Actions


    private fun updateSignalLossAlarm(
          state : Int,
          alarmDetailEntity : AlarmDetailEntity,
          episodeFlag : Int,
          alarmType : AlarmType,
          event : AMAlarmNotifyEvent ,
          notifyType : Int,
          presentFlag : Int
   ) : AlarmDetailEntity? {

      // Decides whether a signal-loss notification differs from the latest stored row, and writes
      // a new row if so. It returns null when nothing changed, or when the reading maps to no
      // alarm level.
      var newIsPresented : Boolean = false
      var newIsDismissed : Boolean = false
      var newIsCleared : Boolean = false
      var newIsAutoDismissed : Boolean = false

      val lastIsCleared = alarmDetailEntity.isCleared
      val lastIsInEpisode = alarmDetailEntity.isInEpisode
      val lastIsPresented = alarmDetailEntity.isPresented
      val lastIsUserCleared = alarmDetailEntity.isUserCleared
      val lastIsAutoDismissed = alarmDetailEntity.isAutoDismissed
      val lastIsUserDismissed = alarmDetailEntity.isUserDismissed
      val lastReading = alarmDetailEntity.reading

      // The notified reading is cut to an Int so it can be compared with the reading held on the
      // stored row.
      val currentReading = event.currentReading.toInt()

      // Episode state comes from the alarm manager's episode flag passed in by the caller, not
      // from the notify event.
      val newIsInEpisode = RealtimeReadingEventUtil.isInEpisode(AlarmType.ALARM_SIGNAL_LOSS, episodeFlag)
      // The clear state is derived from the inactive state's raw value rather than from any flag
      // in the event.
      newIsCleared = RealtimeReadingEventUtil.isCleared(AlarmType.ALARM_SIGNAL_LOSS, AlarmState.ALARM_STATE_INACTIVE.rawValue)

      // Presented is set only by the state-map value; the presentFlag argument does not feed into
      // it here.
      if (state == AlarmState.ALARM_STATE_PRESENTED.rawValue)
      {
        newIsPresented = true
      }
      // handleAlarmNotify only calls this with ALARM_SIGNAL_LOSS, so on that path newIsDismissed
      // stays false.
      if ((alarmType != AlarmType.ALARM_SIGNAL_LOSS) && (state == AlarmState.ALARM_STATE_DISMISSED.rawValue || state == AlarmState.ALARM_STATE_SNOOZED.rawValue))
      {
        newIsDismissed = true
      }
      if (state == AlarmState.ALARM_STATE_AUTO_DISMISSED.rawValue)
      {
        newIsAutoDismissed = true
      }

      {  ("Signal Loss Alarms :  isCleared = " + newIsCleared
                 + "  \n isInEpisode = " + newIsInEpisode
                 + "  \n isPresented = " + newIsPresented
                 + "  \n isUserCleared = " + false
                 + "  \n isAutoDismissed = " + newIsAutoDismissed
                 + "  \n isUserDismissed = " + false
      )  }

      // Any differing flag or reading triggers a new row, and so does a last row that was user
      // cleared or user dismissed. The last row may belong to a different alarm type, because
      // findLatest ignores type. Example: last row reading 30, notified reading 35, all flags
      // equal, so a new row is written.
      if (newIsCleared != lastIsCleared ||
          newIsInEpisode != lastIsInEpisode ||
          newIsPresented != lastIsPresented ||
          lastIsUserCleared == true ||
          newIsAutoDismissed != lastIsAutoDismissed ||
          lastIsUserDismissed == true ||
          lastReading != currentReading
      )
      {
        // The latest stored glucose reading supplies the sensor UID and life count. Without one,
        // "0" and the event's life count are used instead.
        val latest = GlucoseReadingManager.getLatestReading()
        // Handle no glucose reading.
        val sensorUID = latest?.sensor?.sensorUID?:"0"
        val alarmLifeCount = latest?.lifeCount?:event.lifeCount
        // Only the exact values listed in readingToAlarmLevel give a non-zero level; any other
        // reading stops here and no row is written.
        val alarmLevel = readingToAlarmLevel(event.currentReading.toDouble())
        if(alarmLevel == 0)
        {
          return null
        }

        // The absolute value means a generator result of -1 is stored as 1 rather than hitting the
        // -1 fallback to the row id in createAlarmDetail.
        val recordNumber = Math.abs(BaseEntryBuilder.generateRecordNumber(alarmLifeCount, sensorUID))

        // The timestamp is the notification date, and the clear flag is fixed at 0 on this path.
        var alarmDetails = createAlarmDetail(
                                            lifeCount = alarmLifeCount,
                                            recordNumber = recordNumber,
                                            timestampUTC = event.notifyDate,
                                            alarmType = alarmType.rawValue,
                                            isCleared = newIsCleared,
                                            isDismissed = newIsDismissed,
                                            isInEpisode = newIsInEpisode,
                                            isPresented = newIsPresented,
                                            isUserCleared = false,
                                            isUserDismissed = false,
                                            clearFlag = 0,
                                            episodeFlag = episodeFlag,
                                            isAutoDismissed = newIsAutoDismissed,
                                            alarmLevel = alarmLevel
                                          )
        return alarmDetails
      }
      else
      {
        return null
      }
   }

//endregion
//region Actions


  private fun createSignalLossAlarm(
    state : Int,
    episodeFlag : Int,
    alarmType : AlarmType,
    event : AMAlarmNotifyEvent ,
    notifyType : Int,
    presentFlag : Int
  ) : AlarmDetailEntity? {

    // Writes the first signal-loss row when no row exists yet, and returns null when the reading
    // has no alarm level. isCleared is always false on the new row.
    var newIsPresented : Boolean = false
    var newIsDismissed : Boolean = false
    var newIsUserCleared : Boolean = false
    var newIsAutoDismissed : Boolean = false

    val newIsInEpisode = RealtimeReadingEventUtil.isInEpisode(alarmType, episodeFlag)
    // Presented comes from the alarm manager's present flag, and is also forced true below when
    // the state-map value is PRESENTED.
    newIsPresented = RealtimeReadingEventUtil.isPresented(alarmType, presentFlag)

    if (state == AlarmState.ALARM_STATE_USER_CLEARED.rawValue)
    {
      newIsUserCleared = true
    }
    if ((alarmType != AlarmType.ALARM_SIGNAL_LOSS) && (state == AlarmState.ALARM_STATE_DISMISSED.rawValue || state == AlarmState.ALARM_STATE_SNOOZED.rawValue))
    {
      newIsDismissed = true
    }
    if (state == AlarmState.ALARM_STATE_AUTO_DISMISSED.rawValue)
    {
      newIsAutoDismissed = true
    }
    if (state == AlarmState.ALARM_STATE_PRESENTED.rawValue)
    {
      newIsPresented = true
    }

    {  ("Signal Loss Alarm  :  isCleared = " + false
               + "  \n isInEpisode = " + newIsInEpisode
               + "  \n isPresented = " + newIsPresented
               + "  \n isUserCleared = " + newIsUserCleared
               + "  \n isUserDismissed = " + false
               + "  \n isAutoDismissed = " + newIsAutoDismissed )
    }

    // Handle no glucose reading.
    val alarmLifeCount = event.lifeCount
      // Only the sensor UID is taken from the latest glucose reading; the life count stays the
      // event's own.
      val latest = GlucoseReadingManager.getLatestReading()
      val sensorUID = latest?.sensor?.sensorUID?:"0"

      // A level of 0 means the notified reading is none of the listed values, so nothing is
      // stored.
      val alarmLevel = readingToAlarmLevel(event.currentReading)
      if(alarmLevel == 0)
      {
        return null
      }
      // Unlike updateSignalLossAlarm, the generated number is used without taking its absolute
      // value.
      val recordNumber = BaseEntryBuilder.generateRecordNumber(alarmLifeCount, sensorUID)

      var alarmDetails = createAlarmDetail(
        lifeCount = alarmLifeCount,
        recordNumber = recordNumber,
        timestampUTC = event.notifyDate,
        alarmType = alarmType.rawValue,
        isCleared = false,
        isDismissed = newIsDismissed,
        isInEpisode = newIsInEpisode,
        isPresented = newIsPresented,
        isUserCleared = newIsUserCleared,
        isUserDismissed = false,
        clearFlag = 0,
        episodeFlag = episodeFlag,
        isAutoDismissed = newIsAutoDismissed,
        alarmLevel = alarmLevel
      )
      return alarmDetails
  }

//endregion
//region Actions


  fun createAlarmDetail(
              lifeCount:Int,
              recordNumber: Long,
              timestampUTC : Date,
              alarmType : Int,
              isCleared : Boolean,
              isDismissed : Boolean,
              isInEpisode : Boolean,
              isPresented : Boolean,
              isUserCleared : Boolean,
              isUserDismissed : Boolean,
              isAutoDismissed : Boolean,
              alarmLevel:Int = 0,
              clearFlag:Int = 0,
              episodeFlag:Int = 0): AlarmDetailEntity {


       // Every stored row gets its id from SequenceManager. The id is read as a Long here and
       // narrowed back to Int for the entity.
       val alarmDetailId = SequenceManager.nextAlarmDetailId.toLong()
       // A record number of -1 means "none given", and the row id is used instead. Example:
       // recordNumber -1 and next id 57, so the stored record number is 57. A passed 0, as
       // onAlarmReset does, is kept as 0.
       val generatedRecordNumber =  if(recordNumber == -1L) null else recordNumber
       val alarmRecordNumber:Long = generatedRecordNumber ?: alarmDetailId

       val alarmDetailsEntity = AlarmDetailEntity(
                                id = alarmDetailId.toInt(),
                                lifeCount = lifeCount,
                                recordNumber = alarmRecordNumber,
                                timestampUTC = timestampUTC,
                                alarmType = alarmType,
                                isCleared = isCleared,
                                isDismissed = isDismissed,
                                isInEpisode = isInEpisode,
                                isPresented = isPresented,
                                isUserCleared = isUserCleared,
                                isUserDismissed = isUserDismissed,
                                isAutoDismissed = isAutoDismissed,
                                alarmLevel = alarmLevel,
                                clearFlag = clearFlag,
                                episodeFlag = episodeFlag
                              )

        // The row is persisted before the method returns, so callers can publish its id straight
        // away.
        insertOrUpdate(alarmDetailsEntity)
        return alarmDetailsEntity

  }

  /**
   * Same contract as createAlarmDetail, but the id assignment and insert run in a coroutine on
   * Dispatchers.IO while the caller blocks until it finishes. The returned entity therefore
   * already carries its assigned id and record number.
   */
  fun addBlocking(
    lifeCount:Int,
    recordNumber: Long,
    timestampUTC : Date,
    alarmType : Int,
    isCleared : Boolean,
    isDismissed : Boolean,
    isInEpisode : Boolean,
    isPresented : Boolean,
    isUserCleared : Boolean,
    isUserDismissed : Boolean,
    isAutoDismissed : Boolean,
    alarmLevel:Int = 0,
    clearFlag:Int = 0,
    episodeFlag:Int = 0
  ):AlarmDetailEntity
  {
    // Id 0 and record number 0 are placeholders that the coroutine overwrites before the insert.
    var entry = AlarmDetailEntity(
                                  id = 0,
                                  lifeCount = lifeCount,
                                  recordNumber = 0L,
                                  timestampUTC = timestampUTC,
                                  alarmType = alarmType,
                                  isCleared = isCleared,
                                  isDismissed = isDismissed,
                                  isInEpisode = isInEpisode,
                                  isPresented = isPresented,
                                  isUserCleared = isUserCleared,
                                  isUserDismissed = isUserDismissed,
                                  clearFlag = clearFlag,
                                  episodeFlag = episodeFlag,
                                  isAutoDismissed = isAutoDismissed,
                                  alarmLevel = alarmLevel)

    // The coroutine reassigns the captured entry variable; it stays the same object, now holding
    // the assigned id and record number.
    val insertJob = GlobalScope.launch(Dispatchers.IO) {
      entry = withContext(Dispatchers.IO) {
        val alarmDetailId = SequenceManager.nextAlarmDetailId

        // Same -1 rule as createAlarmDetail: -1 falls back to the sequence id, and any other value
        // is kept.
        val generatedRecordNumber =  if(recordNumber == -1L) null else recordNumber
        val newRecordNumber: Long = generatedRecordNumber ?: alarmDetailId.toLong()

        entry.id = alarmDetailId
        entry.recordNumber = newRecordNumber
        insertOrUpdate(entry)
        entry
      }
    }
    // Joining inside runBlocking holds the calling thread until the insert has finished, so the
    // write to entry is visible before it is returned.
    runBlocking {
      insertJob.join()
    }
    return entry
  }

//endregion

//region Actions

  fun findByIds(recordNumbers: List<Int>): List<AlarmDetailEntity> {
      // Matches the given numbers against the id field of each row, not the recordNumber field.
      var entities = listOf<AlarmDetailEntity>()
      getDefaultRealm().use { realm ->
        var query = realm.where(AlarmDetailEntity::class.java)
            query.`in`(AlarmDetailEntity::id.name, recordNumbers.toTypedArray())
        var localEntities = query.findAll()
        // copyFromRealm detaches the results, so they stay usable after use closes the Realm
        // instance.
        entities = realm.copyFromRealm(localEntities)
      }
      return entities
  }

  fun findAll(): List<AlarmDetailEntity> {
    // Returns detached copies of every stored row, in the order the query yields them.
    var entities = listOf<AlarmDetailEntity>()
    getDefaultRealm().use { realm ->
      val localEntities = realm.where<AlarmDetailEntity>().findAll()
      entities = realm.copyFromRealm(localEntities)
    }
    return entities
  }


  fun findLatest(): AlarmDetailEntity? {
    // "Latest" means the highest id, over all alarm types, not the newest timestamp. The return
    // inside use still closes the Realm, but only after the row has been copied out.
    getDefaultRealm().use { realm ->
      val latest = realm
          .where<AlarmDetailEntity>()
        .findAll()
          .sort(AlarmDetailEntity::id.name, Sort.DESCENDING)
          .firstOrNull()
      return latest?.let { realm.copyFromRealm(it) }
    }
  }


//endregion


//region Actions


  fun handleRealtimeReading(event: MSLibre3RealtimeReadingEvent) : Boolean
  {
    // Handles fixed-low, low and high alarms from a reading event's state map. It returns true
    // only when a row was written and its upload event sent. Signal loss and other no-op cases
    // return false.
    val stateMap = event.stateMap
    if (stateMap == null) {
      Logger.error(TAG, "State Map from reading event is null ")
      return false
    }

    if (stateMap.isEmpty()) {
      Logger.error(TAG, "State Map from reading event is empty")
      return false
    }

    // Each alarm's raw AlarmState value sits at a fixed index of the state map, given by
    // AlarmMapIndex.
    val fixedLowAlarm = stateMap[AlarmStateMapIndex.MAP_INDEX_FIXED_LOW_ALARM.rawValue].toInt()
    val lowAlarm = stateMap[AlarmStateMapIndex.MAP_INDEX_LOW_ALARM.rawValue].toInt()
    val highAlarm = stateMap[AlarmStateMapIndex.MAP_INDEX_HIGH_ALARM.rawValue].toInt()
    val signalLossAlarm = stateMap[AlarmStateMapIndex.MAP_INDEX_SIGNAL_LOSS_ALARM.rawValue].toInt()

    // Masking with 0xFF keeps only the lowest byte, for example 0x1234 becomes 0x34.
    val alarmEpisodeFlag = stateMap[AlarmStateMapIndex.MAP_INDEX_EPISODE_START_FLAG.rawValue].toInt() and 0xFF // Get least significant byte
    val eventEpisodeFlag = event.alarmEpisodeFlag and 0xFF // Get least significant byte


    var alarmType: AlarmType? = AlarmType.ALARM_NONE
    var alarmState: Int = AlarmState.ALARM_STATE_INACTIVE.rawValue

    // Only one alarm is handled per reading, in the order fixed low, then low, then high. Example:
    // fixed low inactive, low dismissed, high presented, so low is chosen and its dismissed state
    // is used.
    if (fixedLowAlarm != AlarmState.ALARM_STATE_INACTIVE.rawValue)
    {
      alarmState = fixedLowAlarm
      alarmType = AlarmType.ALARM_FIXED_LOW
    }
    else
    {
      if (lowAlarm != AlarmState.ALARM_STATE_INACTIVE.rawValue)
      {
        alarmState = lowAlarm
        alarmType = AlarmType.ALARM_LOW
      }
      else
      {
        if (highAlarm != AlarmState.ALARM_STATE_INACTIVE.rawValue)
        {
          alarmState = highAlarm
          alarmType = AlarmType.ALARM_HIGH
        }
        else
        {
          // Signal loss alarms are handled through the alarm notify path.
          if (signalLossAlarm != AlarmState.ALARM_STATE_INACTIVE.rawValue)
          {
            return false
          }
          alarmType = AlarmType.ALARM_NONE
        }
      }
    }

    // The alarm manager's state-changed flag lets a reading with no active alarm still reach the
    // comparison below.
    val stateChangeFlag = Bootstrapper.alarmManager.alarmStateChangedFlag

    if((alarmType == AlarmType.ALARM_NONE)&&(stateChangeFlag == false))
    {
     return false
    }

    // The comparison uses the latest row of any type, so a row of another alarm type counts as
    // "different type" below.
    val lastAlarm = findLatest()

    "stateMap  is = ${Arrays.toString(stateMap)}"
    "episode flag is = $eventEpisodeFlag"
    "Time stamp  = ${event.localTime}"
    "New AlarmType  = $alarmType"

    // With nothing stored yet, a row is written only when some alarm is active.
    if (lastAlarm == null) {
      if (alarmState != AlarmState.ALARM_STATE_INACTIVE.rawValue) {
        val newAlarmDetails = createAlarmFromReading(
          alarmState,
          alarmEpisodeFlag,
          alarmType,
          event
        )

        if (newAlarmDetails != null) {
          eventBus.sendEvent(
            LVDataUploadEvent(
              newAlarmDetails.id,
              RealmDatabaseConfig.StorageKey.ALARM_DETAIL
            )
          )
          return true
        } else {
          return false
        }
      }
      else
      {
        return false
      }
    }
    else
    {
      // alarmType is never set to null above, so the non-null assertion holds. When no alarm is
      // active but the state-changed flag is set, the type is ALARM_NONE, so a row of type
      // ALARM_NONE is written unless the latest row already has that type.
      if (lastAlarm.alarmType != alarmType!!.rawValue)
      {
        val newAlarmDetails = createAlarmFromReading(
          alarmState,
          alarmEpisodeFlag,
          alarmType,
          event
        )

        if (newAlarmDetails != null) {
          eventBus.sendEvent(
            LVDataUploadEvent(
              newAlarmDetails.id,
              RealmDatabaseConfig.StorageKey.ALARM_DETAIL
            )
          )
          return true
        } else {
          return false
        }
      }
      else
      {
        if (lastAlarm.alarmType == alarmType.rawValue)
        {
          // For the same alarm type, a row is written only when buildUpdatedAlarmFromReading sees
          // a relevant transition.
          val updatedAlarmDetails = buildUpdatedAlarmFromReading(
            alarmState,
            lastAlarm,
            alarmEpisodeFlag,
            alarmType,
            event
          )

          if (updatedAlarmDetails != null) {
            eventBus.sendEvent(
              LVDataUploadEvent(
                updatedAlarmDetails.id,
                RealmDatabaseConfig.StorageKey.ALARM_DETAIL
              )
            )
            return true
          }
          else
          {
            return false
          }
        }
        else
        {
          return false
        }
      }
   }
  }


//endregion
//region Actions


  fun onAlarmReset( event: AMAlarmReset) {

    // Writes one cleared row per entry in clearedAlarms and sends an upload event for each one.
    // Codes 1 to 4 map to low, fixed low, high and signal loss. The when has no else branch, so
    // any other code keeps the type from the previous entry, or ALARM_LOW for the first. Example:
    // codes [3, 9] write two ALARM_HIGH rows.
    var alarmType: AlarmType = AlarmType.ALARM_LOW

    for (alarm in event.clearedAlarms) {
      when {
        alarm == 1 -> alarmType = AlarmType.ALARM_LOW
        alarm == 2 -> alarmType = AlarmType.ALARM_FIXED_LOW
        alarm == 3 -> alarmType = AlarmType.ALARM_HIGH
        alarm == 4 -> alarmType = AlarmType.ALARM_SIGNAL_LOSS
      }

      "AlarmReset: Cleared $alarmType"

      if(alarmType != AlarmType.ALARM_NONE) {
      // Reset rows carry life count 0 and the current app clock time. Record number 0 is not -1,
      // so it is stored as 0 rather than replaced by the id.
      val newAlarmDetails = createAlarmDetail(
                                              lifeCount = 0,
                                              recordNumber = 0,
                                              timestampUTC = AppClock.getCurrentTime(),
                                              alarmType = alarmType.rawValue,
                                              isCleared = true,
                                              isDismissed = false,
                                              isInEpisode = false,
                                              isPresented = false,
                                              isUserCleared = false,
                                              isUserDismissed = false,
                                              clearFlag = 0,
                                              episodeFlag = 0,
                                              isAutoDismissed = false
                                             )


           eventBus.sendEvent(
                              LVDataUploadEvent(
                                                newAlarmDetails.id,
                                                RealmDatabaseConfig.StorageKey.ALARM_DETAIL
                                              )
                              )
     }

   }
 }


//endregion


//region Actions


  fun handleAlarmNotify(event: AMAlarmNotifyEvent) : Boolean
  {
    // Handles only signal-loss notifications. Its state comes from the alarm manager's current
    // state map and flags rather than from the event, and the event adds the alarm id, reading,
    // date and life count. It returns true only when a row was written and its upload event sent.
    val alarmManager = Bootstrapper.alarmManager
    val alarmStateMap = alarmManager.alarmStateMap

    if (alarmStateMap == null) {
      Logger.error(TAG, "State Map from reading event is null ")
      return false
    }

    if (alarmStateMap.isEmpty()) {
      Logger.error(TAG, "State Map from reading event is empty")
      return false
    }

    // Episode and present flags are read from the alarm manager at the moment of the notification.
    val alarmEpisodeFlag = alarmManager.getEpisodeFlag()
    val alarmPresentFlag  =alarmManager.getAlarmPresentFlag()
    var alarmType: AlarmType? = AlarmType.ALARM_NONE
    var alarmState: Int = AlarmState.ALARM_STATE_INACTIVE.rawValue

    // Read before any write, so the comparison below is against the row that existed when the
    // notification arrived.
    val lastAlarm = findLatest()

    val alarmId = event.alarmId
    val alarmNotifyType = event.notifyType



    // The signal-loss state-map value is also passed on as the state to the row builders, even
    // when the type is set from the alarm id below.
    alarmState =  alarmStateMap[AlarmStateMapIndex.MAP_INDEX_SIGNAL_LOSS_ALARM.rawValue].toInt()

    if(alarmState == AlarmState.ALARM_STATE_INACTIVE.rawValue)
    {

    }
    else
    {
      if (alarmState != AlarmState.ALARM_STATE_INACTIVE.rawValue)
      {
        alarmType = AlarmType.ALARM_SIGNAL_LOSS
      }
    }

    // Converted only so the alarm id can be shown by type name in the diagnostic strings below.
    val loggerAlarmId = AlarmType.fromRawValue(alarmId)

    "Alarm ID is = $loggerAlarmId"
    "Current Reading  is = ${event.currentReading}"
    "stateMap  is = ${Arrays.toString(alarmStateMap)}"
    "episode flag is = $alarmEpisodeFlag"
    "Time stamp  = ${event.notifyDate}"

    // Alarm id 4 selects signal loss even when the state map shows it inactive, matching code 4 in
    // onAlarmReset.
    if(alarmId == 4)
    {
      alarmType = AlarmType.ALARM_SIGNAL_LOSS
    }

    // Any other alarm type is left to handleRealtimeReading.
    if(alarmType != AlarmType.ALARM_SIGNAL_LOSS)
    {
     return false
    }


    if (alarmType == AlarmType.ALARM_SIGNAL_LOSS)
      {
        // With no stored row, the first signal-loss row is created. Otherwise the notification is
        // compared with the latest row, whatever that row's type.
        if (lastAlarm == null)
        {
          val alarmDetail  =  createSignalLossAlarm(
                                                   alarmState,
                                                   alarmEpisodeFlag,
                                                   alarmType,
                                                   event,
                                                   alarmNotifyType,
                                                   alarmPresentFlag
                                                 )

          if(alarmDetail != null)
          {
            eventBus.sendEvent(
                              LVDataUploadEvent(
                                alarmDetail.id,
                                RealmDatabaseConfig.StorageKey.ALARM_DETAIL
                              )
                             )
            return true
          }
          else
          {
            return false
          }
        }
        else
        {
          val updateAlarm = updateSignalLossAlarm(
                                                   alarmState,
                                                   lastAlarm,
                                                   alarmEpisodeFlag,
                                                   alarmType,
                                                   event,
                                                   alarmNotifyType, alarmPresentFlag
                                                  )
          if(updateAlarm != null)
          {
            eventBus.sendEvent(
                              LVDataUploadEvent(
                                                updateAlarm.id,
                                                RealmDatabaseConfig.StorageKey.ALARM_DETAIL
                                               )
                               )
            return true
          }
          else
          {
            return false
          }
        }
      }
    else
    {
      return false
    }

  }

  //endregion

//region Private Functions

    // Maps a reading to its alarm level; 0 when the reading is no known level.
    private fun readingToAlarmLevel(glucoseValue: Double): Int {
        // Matching uses exact Double equality, so 30.0 gives 3 while 30.5 gives 0. Callers treat 0
        // as "write no row".
        return when (glucoseValue) {
            20.0 -> 1
            25.0 -> 2
            30.0 -> 3
            35.0 -> 4
            40.0 -> 5
            45.0 -> 6
            else -> 0
        }
    }

  //endregion

}
