package ru.talvovan.saharprom.catalog;

import android.graphics.drawable.Drawable;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.utils.ResImages;

/**
 * Lazily created singleton holding two per-user drawable caches, avatars and statuses, both keyed
 * by User and created on first lookup; the instance lives while refCount is above zero.
 */
public class UserViewCacheContainer {

    /**
     * Единственный экземпляр данного класса-контейнера
     */
    private static UserViewCacheContainer instance = null;

    /**
     * Количество ссылок на единственный экземпляр класса-контейнера
     */
    private static int refCount = 0;

    /**
     * Кеш графических данных для пользователей (аватарки)
     */
    protected ConcurrentHashMap <User,Drawable> avatarsCache = null;

    /**
     * Кеш графических данных для пользователей (статусы)
     */
    protected ConcurrentHashMap <User,Drawable> statusesCache = null;

    /**
     * Конструктор класс-контейнера,
     * в данном случае ничего не делает
     */
    private UserViewCacheContainer(){
    }

    /**
     * Проверяет, есть ли единственный экземпляр класса-контейнера,
     * если нет - то создаёт его
     *
     * @return    единственный экземпляр класса-контейнера
     */
    public static UserViewCacheContainer getInstance(){

        // The check and assignment are not synchronized, so two threads arriving here together can
        // each create an instance.
        if(instance==null) {
            instance = new UserViewCacheContainer();
        }

        return instance;
    }

    /**
     * Увеличивает число ссылок на единственный экземпляр класса-контейнера
     */
    public static void addRef(){

        refCount++;

        // Creates the instance if it is missing, so the first addRef after a full release starts
        // with empty caches.
        UserViewCacheContainer.getInstance();
    }

    /**
     * Удаляет одну ссылку на единственный экземпляр класса-контейнера,
     * Если все ссылки удалены (не осталось), то удаляет и сам единственный экземпляр класса-контейнера
     */
    public static void removeRef(){

        refCount--;

        // Clamped at zero so an extra removeRef cannot leave a negative count; the next addRef
        // then starts from 1 again.
        if(refCount<=0){

            instance = null;

            refCount = 0;
        }
    }

    /**
     * Действия при изменении пользователя
     *
     * @param pollObject    пользователь
     */
    public static void doUserChanged(Object pollObject)
    {
        // getInstance never returns null, so this check always passes; calling it creates the
        // instance even when no reference was added.
        if((getInstance()!=null)
                &&(pollObject!=null)){

            if(pollObject instanceof Collection){

                // Items may be User objects or Integer ids; ids are resolved through Container
                // with type 2 and skipped when that lookup returns null; other item types are
                // ignored.
                for (Object objectItem : (Collection)pollObject) {

                    if ((objectItem instanceof User)) {

                        doUserChanged(objectItem);
                    }
                    else if((objectItem instanceof Integer)){

                        // Same collection handling as the one-argument form, but only the cache
                        // chosen by the avatar flag is invalidated.
                        User user = (User)Container.ensureElementByID((Integer)objectItem,2);

                        if(user!=null){

                            doUserChanged(user);
                        }
                    }
                }
            }
            else if ((pollObject instanceof User)){

                getInstance().doElementChanged((User)pollObject);
            }
        }
    }

    /**
     * Действия при изменении пользователя с указанием - аватарка/статус
     *
     * @param pollObject    пользователь
     * @param avatar        флаг, указывающий на аватарку/статус пользователя
     */
    public static void doUserChanged(Object pollObject, boolean avatar)
    {
        if((getInstance()!=null)
                &&(pollObject!=null)){

            if(pollObject instanceof Collection){

                for (Object objectItem : (Collection)pollObject) {

                    if ((objectItem instanceof User)) {

                        doUserChanged(objectItem, avatar);
                    }
                    else if((objectItem instanceof Integer)){

                        // Ids are resolved the same way as above; unresolved ids are skipped.
                        User user = (User)Container.ensureElementByID((Integer)objectItem,2);

                        if(user!=null){

                            doUserChanged(user,avatar);
                        }
                    }
                }
            }
            else if ((pollObject instanceof User)){

                getInstance().doElementChanged((User)pollObject,avatar);
            }
        }
    }

    /**
     * Полное очищение содержимого кэша графических данных
     */
    public static void clearCache(){

        if(getInstance()!=null) {

            // Dropping the maps rather than clearing them is enough, because
            // ensureCacheDrawableByElement recreates a missing map on the next lookup.
            getInstance().avatarsCache = null;

            getInstance().statusesCache = null;
        }
    }

    /**
     * Действия при изменении пользователя (аватарка и статус)
     *
     * @param user    пользователь
     */
    public static void doOneUserChanged(User user){

        if(getInstance()!=null) {

            getInstance().doElementChanged(user);
        }
    }

    /**
     * Действия при изменении пользователя с указанием - аватарка/статус
     *
     * @param user      пользователь
     * @param avatar    флаг, указывающий на аватарку/статус пользователя
     */
    public static boolean doOneUserChanged(User user, boolean avatar){

        if(getInstance()!=null) {

            // Returns true only if a drawable was actually cached for this user and removed.
            return getInstance().doElementChanged(user, avatar);
        }

        return false;
    }

    /**
     * Возвращает графические данные по пользователю
     *
     * @param user      пользователь
     * @param avatar    флаг, указывающий на аватарку/статус пользователя
     */
    public static Drawable getDrawableForUser(User user, boolean avatar){

        if(getInstance()!=null) {

            return getInstance().ensureCacheDrawableByElement(user, avatar);
        }

        return null;
    }

    /**
     * Фактичесое формирование графических данных пользователя (аватарка и статус)
     *
     * @param user      пользователь
     * @param avatar    флаг, указывающий на аватарку/статус пользователя
     */
    private Element.DrawableResult createDrawableForElement(User user, boolean avatar){

        // Timing is logged in finally, so it is written on both return paths and when an exception
        // propagates; userID stays -1 when user is null.
        long startTS =  System.currentTimeMillis();

        int userID = -1;

        try{

            Element.DrawableResult result = new Element.DrawableResult();

            if(user!=null){

                userID = user.getId();

                if(avatar){

                    result = user.getMaxRoundedAvatarDrawable(null);
                }
                else{

                    String statStr = user.getStatusAsResourceString().toString();

                    RVS.logForDevelopment("STATUSTEST",String.format("user=%d status cashed -> %s",user.getId(),statStr));

                    // setStrStatusCount limits the extra status log to that many cache rebuilds;
                    // each rebuild uses one.
                    if(user.setStrStatusCount>0){

                        user.setStrStatusCount--;

                        String statusLogCommnet = user.getStatusForLog();

                        RVS.logForDevelopment("TEST", String.format("user=%d -> status=%s draw=%s",userID,statusLogCommnet,statStr));

                    }

                    // For statuses, the drawable is looked up by the status resource string, and
                    // realImg is always set.
                    result.drawable = ResImages.getDrawable(statStr);

                    result.realImg = true;
                }

                return result;
            }

            return null;

        }finally {

            long endTS =  System.currentTimeMillis();

            RVS.logForDevelopment("UVCCONT",String.format("createInfoForElement user=%d -> %d ms", userID, (endTS - startTS)));

        }
    }

    /**
     * Удаление графических данных пользователя из
     * кэша (аватарка и статус)
     *
     * @param user      пользователь
     * @param avatar    флаг, указывающий на аватарку/статус пользователя
     */
    private boolean removeDrawableForElement(User user, boolean avatar){

        ConcurrentHashMap <User,Drawable> objectCache;

        if(avatar){

            objectCache = avatarsCache;
        }
        else{

            objectCache = statusesCache;
        }

        // Returns false when that cache has never been created or was cleared, since there is
        // nothing to remove.
        if(objectCache==null) return false;

        if(!avatar){

            RVS.logForDevelopment("STATUSTEST",String.format("user=%d status removeDrawableForElement exists -> %s",user.getId(),objectCache.containsKey(user)));
        }

        Drawable val = objectCache.remove(user);

        // true means an entry existed; ConcurrentHashMap holds no null values, so a non-null
        // result means a removal happened.
        return (val != null);

    }

    /**
     * Формирование и сохранение в кэш графических данных пользователя (аватарка и статус)
     *
     * @param user      пользователь
     * @param avatar    флаг, указывающий на аватарку/статус пользователя
     */
    public Drawable ensureCacheDrawableByElement(User user, boolean avatar){

        if(user==null) return null;

        ConcurrentHashMap <User,Drawable> objectCache;

        if(avatar){

            objectCache = avatarsCache;
        }
        else{

            objectCache = statusesCache;
        }

        // The map is created and then assigned to the field. Two threads may each create a map,
        // and puts into the map that is replaced are lost.
        if(objectCache==null){

            if(avatar){

                objectCache = new ConcurrentHashMap <User,Drawable>();

                avatarsCache = objectCache;
            }
            else{

                objectCache = new ConcurrentHashMap <User,Drawable>();

                statusesCache = objectCache;
            }
        }

        Drawable drawable = objectCache.get(user);

        // Get-then-put is not atomic: concurrent misses may build the drawable twice, and the last
        // put wins.
        if(drawable==null){

            Element.DrawableResult result = createDrawableForElement(user, avatar);

            drawable = result.drawable;

            // ConcurrentHashMap rejects null values, so a null drawable from creation makes this
            // put throw NullPointerException.
            objectCache.put(user, drawable);

            if(!avatar){

                RVS.logForDevelopment("STATUSTEST",String.format("user=%d put to cache ",user.getId()));
            }
        }

        return drawable;
    }

    /**
     * Действия при изменении пользователя (аватарка и статус)
     *
     * @param user    пользователь
     */
    public void doElementChanged(User user){

        if(user==null){

            return;
        }

        // Invalidates both caches; the next getDrawableForUser call rebuilds each entry on demand.
        removeDrawableForElement(user, true);

        removeDrawableForElement(user, false);

    }

    /**
     * Действия при изменении пользователя с указанием - аватарка/статус
     *
     * @param user      пользователь
     * @param avatar    флаг, указывающий на аватарку/статус пользователя
     */
    public boolean doElementChanged(User user, boolean avatar){

        if(user==null){

            return false;
        }

        return removeDrawableForElement(user, avatar);

    }

}
