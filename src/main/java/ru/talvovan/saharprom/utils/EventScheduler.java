/*
 * Keeps a shared, static registry of frame-animation schedules and tells each item's Handler when
 * its active frame changes or when the item is removed. Items that have identical frame-duration
 * sequences share one InnerInfo group, so they switch frames together, and groups with the same
 * cycle length start from a common time in syncStartTimes. A single runnable, queued on
 * FastThread, runs asynchHardRefresh. That method recomputes every group's frame, sends grouped
 * messages, and reschedules itself for the nearest frame change. beginUpdate/endUpdate pairs batch
 * this work: refresh requests and removal notices are held until the outermost endUpdate.
 */
package ru.talvovan.saharprom.utils;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class EventScheduler {
    /**
     * Limit on how many whole cycles getStartTimeForDuration skips forward before it stores the
     * advanced start time back into syncStartTimes.
     */
    private static final int DEF_MAX_PLAY_COUNT_VALUE_IN_LIST = 1111;
    /**
     * Added to the current time in reloadInfo's test that decides whether the group's first-frame
     * start is recomputed.
     */
    private static final int DEF_MAX_UPDATE_PLAY_START_MS = 60 * 1000;

    /**
     * Message.what value for frame-change notices; the removal notice value is this plus one.
     */
    public static final int RMU_ACTION_EVENT_SCHEDULER_MSG_NUMBER = 1357556787;
    /**
     * Every registered item, created lazily; containsItem and the lookups match items by identity,
     * because Item does not override equals.
     */
    private static ArrayList<Item> list;
    private static Runnable updateRunnable;
    /**
     * Nesting depth of beginUpdate calls; changeCount counts update requests deferred while the
     * depth is above zero.
     */
    private static int updateCount = 0;
    private static int changeCount = 0;
    /**
     * Maps a cycle duration in ms to the start time shared by all groups with that cycle length.
     */
    public static Map<Long, Long> syncStartTimes;  //время старта отдельного расписания

    private static ArrayList<Item> getScheduleList(){
        if (list==null) list=new ArrayList<>();
        return list;
    }
    /**
     * Must be paired with endUpdate, as removeEvents does in try/finally; otherwise refreshes and
     * removal notices stay deferred.
     */
    public static void beginUpdate(){
        updateCount++;
    }
    /**
     * While a batch is open, this only records the request. Otherwise it queues the one shared
     * runnable 50 ms ahead, and because addTaskPostpone replaces the runnable's earlier entry,
     * repeated calls within that window keep pushing the refresh back.
     */
    public static void update(){
        if (updateCount>0){
            changeCount++;
            return;
        }
        if (updateRunnable==null) updateRunnable=new Runnable() {
            @Override
            public void run() {
                asynchHardRefresh();
            }

            @Override
            public String toString() {
                return "EventScheduler.update";
            }
        };
        FastThread.addTaskPostpone(updateRunnable,50);
    }
    /**
     * Clamps the depth at zero, so an unmatched call cannot make it negative. At the outermost
     * level it runs one refresh for all deferred requests and flushes the collected removal
     * notices.
     */
    public static void endUpdate(){
        updateCount--;
        if (updateCount<=0){
            updateCount=0;
            if (changeCount>0){
                changeCount=0;
                update();
            }
            if (removedCount>0){
                removedCount++;
                doNotifyEventRemoved(null);
            }
        }
    }
        //вычисляет индекс активного кадра и возвращает время в милисекундах до смены текущего кадра
    public static int reloadInfo(InnerInfo innerInfo, long currTimeMark){
        // Recomputes the group's first-frame start from the shared start for its cycle length, so
        // every group with the same totalDuration stays in phase.
        if (innerInfo.firstFrameStartTime==0 || innerInfo.firstFrameStartTime < (DEF_MAX_UPDATE_PLAY_START_MS + currTimeMark)){
            innerInfo.firstFrameStartTime=getStartTimeForDuration(innerInfo.totalDuration,currTimeMark);
        }
        // Position inside the current cycle; the negative case arises when the start lies after
        // currTimeMark, and adding one cycle brings the position back into [0, totalDuration).
        long currTime = (currTimeMark - innerInfo.firstFrameStartTime) % innerInfo.totalDuration;
        if (currTime < 0){
            currTime+=innerInfo.totalDuration;
        }
        // The delays are cumulative end times. For delays [100,300,600] at position 250, the loop
        // picks frame 1 and returns 50 ms until the next switch.
        for (int i = 0; i < innerInfo.framesStartDelays.length; i++) {
            if (currTime < innerInfo.framesStartDelays[i]){
                innerInfo.frameIndex=i;
                return (int) (innerInfo.framesStartDelays[i] - currTime);
            }
        }
        innerInfo.frameIndex=0;
        return innerInfo.framesStartDelays[0];
    }
    /**
     * Runs on the FastThread worker. It walks every group, updates each item's frame index,
     * collects only the items whose index changed (grouped by handler), and sends one action
     * message per handler.
     */
    private static void asynchHardRefresh(){
        if (InnerInfo.cacheItems == null) return;
        Map<Handler, ArrayList<Item>> needNotify = null;
        long currTimeMark = System.currentTimeMillis();
        long nextTime = 0;
        for (Map.Entry<InnerInfo, ArrayList<Item>> entry: InnerInfo.cacheItems.entrySet()){
            InnerInfo itemInfo = entry.getKey();//данные расписания уникальны для группы пунктов и не меняются
            int time = reloadInfo(itemInfo,currTimeMark);
            // Keeps the smallest time-to-next-switch over all groups, so the next run lands on the
            // earliest frame change.
            if (nextTime <=0 || time < nextTime) nextTime = time;
            for (Item item : entry.getValue()) {
                // Returns true only when the index differs from the item's previous one, so
                // unchanged items produce no message.
                if (item.setActiveFrameIndex(itemInfo.frameIndex)){
                    if (needNotify==null) {
                        needNotify=new HashMap<>();
                        ArrayList<Item> arr=new ArrayList<Item>();
                        arr.add(item);
                        needNotify.put(item.handler,arr);
                    }else {
                        ArrayList<Item> arr=needNotify.get(item.handler);
                        if (arr==null){
                            arr=new ArrayList<Item>();
                            arr.add(item);
                            needNotify.put(item.handler,arr);
                        }else{
                            arr.add(item);
                        }
                    }
                }
            }
        }
        if (needNotify!=null && !needNotify.isEmpty()){
            for (Map.Entry<Handler, ArrayList<Item>> entry: needNotify.entrySet()){
                Handler h=entry.getKey();
                ArrayList<Item> items=entry.getValue();
                if (h!=null&&items!= null&&!items.isEmpty()) sendMessage(h,RMU_ACTION_EVENT_SCHEDULER_MSG_NUMBER,items);
            }
        }
        // With no groups, nextTime stays 0 and the refresh loop stops until update() is called
        // again.
        if (nextTime>0 && updateRunnable!=null){
            FastThread.addTaskPostpone(updateRunnable,(int)Math.max(1,nextTime));
        }else{
            RVSLog.logVerbose("STOP_ANIMATION","nextTime="+nextTime);
        }
    }

    /**
     * ArrayList.add always succeeds here. InnerInfo.addItem ignores items with no frames, so such
     * items are listed and findable but never receive action messages.
     */
    public static boolean addEvent(Item newItem){
        if (newItem==null) return false;
        boolean ret = getScheduleList().add(newItem);
        if (ret) InnerInfo.addItem(newItem);
        update();
        return ret;
    }
    /**
     * Groups items by handler and keeps their original order within each handler. It returns null
     * for a null or empty input, and a null handler becomes an ordinary HashMap key.
     */
    public static HashMap<Handler, ArrayList<Item>> getMapFromList(Collection<EventScheduler.Item> items){
        if (items==null||items.isEmpty()) return null;
        HashMap<Handler, ArrayList<Item>> ret = new HashMap<>();
        for (Item item:items){
            ArrayList<Item> forHandler = ret.get(item.handler);
            if (forHandler==null){
                forHandler=new ArrayList<>();
                forHandler.add(item);
                ret.put(item.handler,forHandler);
            }else{
                forHandler.add(item);
            }
        }
        return ret;
    }
    public static final int RMU_REMOVE_EVENT_SCHEDULER_MSG_NUMBER = RMU_ACTION_EVENT_SCHEDULER_MSG_NUMBER+1;
    /**
     * Removals collected during a batch; being a set, an item removed twice is reported once.
     * removedCount counts deferred removals.
     */
    private static HashSet<Item> removedEvents = null;
    private static int removedCount = 0;

    /**
     * With a pending batch, adds the item and sends one removal message per handler for the whole
     * set, then clears it. Without one, sends a single-item message to the item's own handler.
     */
    private static void doNotifyEventRemoved(Item item){
        if (removedEvents!=null){
            if (item!=null) removedEvents.add(item);
            HashMap<Handler, ArrayList<Item>> needNotify = getMapFromList(removedEvents);
            removedEvents=null;
            for (Map.Entry<Handler, ArrayList<Item>> items:needNotify.entrySet()){
                sendMessage(items.getKey(), RMU_REMOVE_EVENT_SCHEDULER_MSG_NUMBER, items.getValue());
            }
        }else if (item!=null){
            ArrayList<Item> arr=new ArrayList<>();
            arr.add(item);
            sendMessage(item.handler, RMU_REMOVE_EVENT_SCHEDULER_MSG_NUMBER, arr);
        }
    }
    /**
     * Inside a beginUpdate/endUpdate batch the notice is deferred to endUpdate; otherwise it is
     * sent at once.
     */
    private static void doEventRemoved(Item item){
        if (item==null) return;
        if (updateCount>0){
            removedCount++;
            if (removedEvents==null) removedEvents= new HashSet<>();
            removedEvents.add(item);
            return;
        }
        doNotifyEventRemoved(item);
    }
    /**
     * Detaches the item from its timing group before removing it from the list. The removal notice
     * is sent even when the item was not in the list, while the return value reports whether it
     * was.
     */
    public static boolean removeEvent(Item item){
        if (list==null || item==null) return false;
        InnerInfo.removeItem(item);
        boolean ret=getScheduleList().remove(item);
        doEventRemoved(item);
        return ret;
    }
    /**
     * Wraps the loop in a batch so that removal notices are merged into one message per handler,
     * and counts only the items that were actually in the list.
     */
    public static int removeEvents(Collection<Item> items){
        if (list == null || items == null || items.isEmpty()) return 0;
        int ret=0;
        try{
            beginUpdate();
            for (Item item:items){
                if (removeEvent(item)) ret++;
            }
        }finally {
            endUpdate();
        }
        return ret;
    }
    /**
     * Handlers are compared by reference. Matches are collected first and removed afterwards, so
     * the list is not modified while it is being iterated.
     */
    public static int removeEventsByHandler(Handler h){
        if (list == null) return 0;
        Collection<Item> items = null;
        for (Item item: list){
            if (item==null) continue;
            if (item.handler==h){
                if (items==null) items = new ArrayList<>();
                items.add(item);
            }
        }
        return removeEvents(items);
    }
    public static int removeEventsByObject(Handler h,Object o){
        if (list == null) return 0;
        Collection<Item> items = null;
        for (Item item: list){
            if (item==null) continue;
            if (item.handler==h&&item.object == o){
                if (items==null) items = new ArrayList<>();
                items.add(item);
            }
        }
        return removeEvents(items);
    }
    /**
     * Matches on object identity only, across all handlers.
     */
    public static int removeEventsByObject(Object o){
        if (list == null) return 0;
        Collection<Item> items = null;
        for (Item item: list){
            if (item==null) continue;
            if (item.object == o){
                if (items==null) items = new ArrayList<>();
                items.add(item);
            }
        }
        return removeEvents(items);
    }

    /**
     * Returns the first item, in registration order, whose object is this exact reference.
     */
    public static Item getItemByObject(Object obj){
        if (list==null || list.isEmpty()) return null;
        for (Item item: list){
            if (item==null) continue;
            if (item.object == obj) return item;
        }
        return null;
    }
    public static Item getItemByObject(Handler h, Object obj){
        if (list==null || list.isEmpty()) return null;
        for (Item item: list){
            if (item==null) continue;
            if (item.handler==h && item.object == obj) return item;
        }
        return null;
    }
    /**
     * Aligns the post to the grid of the shared start for this delay. With delay 1000, shared
     * start 12000 and now 12345, mod is 345, so the runnable is posted after 655 ms.
     */
    public static void postDelayedRunnable(Handler h, Runnable runnable, long delay){
        if (h!=null && runnable!=null && delay > 0){
            long curr=System.currentTimeMillis();
            long mod=(curr-getStartTimeForDuration(delay,curr)) % delay;
            if (mod < 0) mod+=delay;
            h.postDelayed(runnable, delay-mod);
        }
    }
    //общее время старта для всех расписаний с одинаковой длительностью цикла
    private static long getStartTimeForDuration(long duration, long currTimeMark){
        // A non-positive mark means "now". The first caller for a given duration fixes that
        // duration's shared start at the current mark.
        if (currTimeMark<=0) currTimeMark = System.currentTimeMillis();
        if (syncStartTimes==null){
            syncStartTimes=new HashMap<>();
            syncStartTimes.put(duration,currTimeMark);
            return currTimeMark;
        }
        Long ret=syncStartTimes.get(duration);
        if (ret==null){
            ret=currTimeMark;
            syncStartTimes.put(duration,ret);
            return ret;
        }
        // A stored start that lies in the future is returned unchanged, after a warning is logged.
        if (ret > currTimeMark){
            RVSLog.logWarning("ERROR ANIMATION","lastTimeMark>currTimeMark");
            return ret;
        }
        // Whole cycles elapsed since the stored start. With duration 1000, stored 5000 and now
        // 12345, shift is 7 and 12000 is returned without being stored; only shifts above the
        // limit advance the stored value.
        int shift = (int) ((currTimeMark-ret) / duration);
        if (shift>DEF_MAX_PLAY_COUNT_VALUE_IN_LIST){//далеко вперед рассчитывать можно.Но дальше - не вычисляем
            ret+=DEF_MAX_PLAY_COUNT_VALUE_IN_LIST * duration;
            syncStartTimes.put(duration,ret);
        }else{
            ret+= shift * duration;
        }
        return ret;
    }
    public static boolean containsItem(Item item){
        return list!=null&&item!=null&&(list.contains(item));
    }
    /**
     * One animation step. Its duration, in ms, is read only by Item's key and delay builders.
     */
    public static class Frame{
        private int duration;
        public Object object;
        public Object tagObject;
        public Frame(Object object, Object tagObject, int duration){
            this.object = object;
            this.tagObject = tagObject;
            this.duration = duration;

        }
    }

    /**
     * Timing state shared by every item with the same duration sequence. It is keyed by that
     * sequence string, and equals/hashCode use only the key, so it can serve as a map key.
     */
    private static class InnerInfo{
        private int totalDuration = 0;//полный цикл прорисовки
        private long firstFrameStartTime = 0;//время старта первого кадра
        private long timeForChangeFrame = 0;//время смены кадра
        private int frameIndex = -1;//идекс активного кадра
        private int[] framesStartDelays = null;
        private String key;
        private static Map<String, InnerInfo> cacheInnerKeys;
        /**
         * Items of each group, keyed by InnerInfo; cacheInnerKeys finds a group by its key string.
         */
        private static Map<InnerInfo, ArrayList<Item>> cacheItems;
        /**
         * totalDuration is the last cumulative delay, that is, the sum of all frame durations.
         */
        private InnerInfo(Item item) {
            this.key=item.getUniqKey();
            framesStartDelays=item.getStartDelaysOfFrames();
            if (isInited()){
                totalDuration = framesStartDelays[framesStartDelays.length-1];
            }
        }
        /**
         * When a group's last item leaves, the group is dropped from both maps, so a later item
         * with the same key starts a fresh InnerInfo.
         */
        private static boolean removeItem(Item item){
            if (item.innerInfoLink==null || cacheItems ==null) return false;
            ArrayList<Item> arr=cacheItems.get(item.innerInfoLink);
            if (arr ==null) return false;
            boolean ret=arr.remove(item);
            if (arr.isEmpty()){
                if (cacheInnerKeys!=null) cacheInnerKeys.remove(item.innerInfoLink.key);
                cacheItems.remove(item.innerInfoLink);
            }
            return ret;
        }
        /**
         * Reuses the existing group for an equal key or creates one. It links the item to the
         * group and requests a refresh, and it returns null for items without frames.
         */
        private static InnerInfo addItem(Item item){
            if (item == null||item.frameScheduler==null||item.frameScheduler.isEmpty()) return null;
            if (cacheItems ==null) cacheItems = new HashMap<>();
            if (cacheInnerKeys==null) cacheInnerKeys= new HashMap<>();
            InnerInfo ret;
            String k=item.getUniqKey();
            ret=cacheInnerKeys.get(k);
            ArrayList<Item> arr;
            if (ret==null){
                ret=new InnerInfo(item);
                arr = new ArrayList<>();
                arr.add(item);
                cacheInnerKeys.put(ret.key,ret);
                cacheItems.put(ret,arr);
            }else{
                arr = cacheItems.get(ret);
                if (arr==null) return null;
                arr.add(item);
            }
            item.innerInfoLink=ret;
            EventScheduler.update();
            return ret;
        }

        private boolean isInited(){
            return key!=null && !key.isEmpty() && framesStartDelays != null && framesStartDelays.length > 0;
        }
        /**
         * Registered groups always have a non-null key, because addItem rejects items whose frame
         * list is empty.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            InnerInfo obj = (InnerInfo) o;

            return key.equals(obj.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }
    /**
     * One scheduled animation: its frame list, the handler that receives notices, and the current
     * frame index, which the refresh writes and getActiveFrame reads.
     */
    public static class Item {
        public Object tagObject;
        private Handler handler;
        private Object object;
        private int activeFrameIndex = -1;
        private InnerInfo innerInfoLink = null;
        private ArrayList<Frame> frameScheduler=null;
        public Handler getHandler() {
            return handler;
        }

        public Object getObject() {
            return object;
        }

        /**
         * Расписание прорисовки
         * @param handler хендлер - получатель сообщений RMU_ACTION_EVENT_SCHEDULER_MSG_NUMBER и RMU_REMOVE_EVENT_SCHEDULER_MSG_NUMBER
         * @param obj     объект пункта расписания, по нему можно искать и удалять пункты
         * @param tagObject вспомогательный объект
         */
        public Item(Handler handler,  Object obj, Object tagObject) {
            this.handler = handler;
            this.object = obj;
            this.tagObject = tagObject;
        }
        /**
         * Returns whether the index changed; the refresh uses this to decide whom to notify.
         */
        private boolean setActiveFrameIndex(int frameIndex){
            if (frameIndex==activeFrameIndex) return false;
            activeFrameIndex = frameIndex;
            return true;
        }
        /**
         * activeFrameIndex starts at -1, so this returns null until the first refresh sets a
         * frame.
         */
        public Frame getActiveFrame(){
            if (frameScheduler==null||activeFrameIndex<0||activeFrameIndex >frameScheduler.size()) return null;
            return frameScheduler.get(activeFrameIndex);
        }
        /**
         * Frames should be added before addEvent: the group key and the delays are read when the
         * item is registered.
         */
        public void addEventFrame(Object obj, Object tagObject, int duration){
            if (frameScheduler==null) frameScheduler=new ArrayList<>();
            frameScheduler.add(new Frame(obj,tagObject,duration));
        }
        /**
         * Frame durations joined by dots, for example "100.200.300"; items with equal sequences
         * share one timing group.
         */
        public String getUniqKey(){
            if (frameScheduler==null||frameScheduler.isEmpty()) return null;
            StringBuilder ret=new StringBuilder();
            for (Frame f:frameScheduler){
                if (ret.length() > 0){
                    ret.append('.');
                }
                ret.append(String.valueOf(f.duration));
            }
            return ret.toString();
        }
        /**
         * Running sums of the frame durations; durations 100, 200 and 300 give [100, 300, 600].
         */
        public int[] getStartDelaysOfFrames(){
            if (frameScheduler==null||frameScheduler.isEmpty()) return null;
            int[] ret= new int[frameScheduler.size()];
            int curr=0;
            for(int i=0;i<ret.length ;i++){
                curr+=frameScheduler.get(i).duration;
                ret[i]=curr;
            }
            return ret;
        }
    }

    /**
     * arg1 carries the item count and arg2 is always 0; obj holds the collection reference itself.
     */
    public static void sendMessage(Handler h, int action, Collection<Item> items){
        Message m = new Message();
        m.what = action;//тип сообщения
        m.arg1 = items.size();//размер порции
        m.arg2 = 0;//стартовый индекс порции
        m.obj = items;
        h.sendMessage(m);
    }
    public static void main(String [] args){

    }
}
