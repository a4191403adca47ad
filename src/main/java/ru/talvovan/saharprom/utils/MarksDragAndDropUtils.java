/*
 * Wires Android drag-and-drop for mark list items. Each item view carries its OneMarkItemClass as
 * its tag, and the dragged item travels as the drag's local state. marksOnDragListener turns
 * framework drag events into calls on five static callbacks set by initDragInterfaces. On a drop
 * it checks canMoveMarkItem, builds a confirmation question with getDialogQuestionText and passes
 * it to the dialog callback, without moving anything itself. The folder helpers ask Tables.MARKS
 * for counts by folder id and walk non-deleted subfolders.
 */
package ru.talvovan.saharprom.utils;

import android.graphics.Point;
import android.view.DragEvent;
import android.view.View;

import java.util.HashSet;

import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.listadapters.OneMarkItemClass;

public class MarksDragAndDropUtils {

    /**
     * Keeps the shadow size from the base builder but replaces the touch point, so the finger sits
     * at (offsetX, offsetY) pixels inside the shadow; the one-argument constructor leaves both at
     * 0, which puts the finger at the shadow's top-left corner.
     */
    public static class OffsetDragShadowBuilder extends View.DragShadowBuilder {
        public int offsetX;
        public int offsetY;

        public OffsetDragShadowBuilder(View view) {
            super(view);
        }

        public OffsetDragShadowBuilder(View view, int offsetX, int offsetY) {
            super(view);
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
            // The base call fills shadowSize from the view; the touch point it sets is then
            // overwritten.
            super.onProvideShadowMetrics(shadowSize, touchPoint);
            touchPoint.set(offsetX, offsetY);
        }

    }


    /**
     * Its boolean becomes the listener's answer to ACTION_DRAG_STARTED, so returning false tells
     * the framework this view does not want the rest of that drag.
     */
    public interface MarksDragStartInterface {
        boolean onDragStart(OneMarkItemClass markOriginalItem , OneMarkItemClass dragEnterMarkItem);

    }

    public interface MarksDragEnterInterface {
        void onDragEnter(View v ,OneMarkItemClass markOriginalItem , OneMarkItemClass dragEnterMarkItem);

    }

    /**
     * The listener always passes null for markOriginalItem here, so implementations cannot read
     * the dragged item from this argument.
     */
    public interface MarksDragExitInterface {
        void onDragExit(View v, OneMarkItemClass markOriginalItem , OneMarkItemClass dragEnterMarkItem);
    }

    /**
     * As with exit, the listener passes null for markOriginalItem.
     */
    public interface MarksDragEndedInterface {
        void onDragEnded(View v ,OneMarkItemClass markOriginalItem, OneMarkItemClass markDragEndItem);
    }

    /**
     * Receives the text built by getDialogQuestionText; performing the move is left entirely to
     * the implementation.
     */
    public interface MarksDragDropDialogInterface {
        void onDragDropDialog(View v , OneMarkItemClass markOriginalItem, OneMarkItemClass draggedToItem , String dialogText);
    }



    /**
     * Shared by every view that uses marksOnDragListener; a callback left null makes the listener
     * skip that event's call.
     */
    private static MarksDragStartInterface   globalMarksDragStartInterface = null;
    private static MarksDragEnterInterface   globalMarksDragEnterInterface = null;
    private static MarksDragExitInterface    globalMarksDragExitInterface = null;
    private static MarksDragEndedInterface   globalMarksDragEndedInterface = null;
    private static MarksDragDropDialogInterface globalMarksDragDropDialogInterface = null;



    /**
     * Replaces all five callbacks at once, and passing null for one switches it off; drags that
     * happen before this call reach no callbacks.
     */
    public static void initDragInterfaces(
            MarksDragStartInterface   marksDragStartInterface,
            MarksDragEnterInterface   marksDragEnterInterface ,
            MarksDragExitInterface    marksDragExitInterface,
            MarksDragEndedInterface   marksDragEndedInterface,
            MarksDragDropDialogInterface marksDragDropDialogInterface
    )
    {
        globalMarksDragStartInterface         = marksDragStartInterface;
        globalMarksDragEnterInterface         = marksDragEnterInterface;
        globalMarksDragExitInterface          = marksDragExitInterface;
        globalMarksDragEndedInterface         = marksDragEndedInterface;
        globalMarksDragDropDialogInterface    = marksDragDropDialogInterface;
    }


    /**
     * Sums the direct count Tables.MARKS reports for this folder's id with the recursive counts of
     * each non-deleted child folder. A deleted subfolder and everything under it are skipped. For
     * example, 2 marks here, a live subfolder with 3 and a deleted one with 4 give 5. A null
     * folder gives 0.
     */
    public static int getMarksCountInFolder(Element.Folder marksFolder)
    {
        if (marksFolder == null)
        {
            return 0;
        }

        int elementsCount = Tables.MARKS.getMarksCountInFolder(marksFolder.getId());

        // The children are copied into a HashSet first, so duplicates in getChilds() are counted
        // once and the loop walks the copy rather than the folder's own collection.
        HashSet<Element> childs = new HashSet<>();
        childs.addAll(marksFolder.getChilds());

        for (Element e : childs)
        {
            if (e instanceof Element.Folder)
            {
                Element.Folder folder = (Element.Folder)e;
                
                if (!folder.isDeleted())
                {
                    int innerFolderCount = MarksDragAndDropUtils.getMarksCountInFolder(folder);
                    elementsCount += innerFolderCount;
                }
            }
        }

        return elementsCount;
    }


    /**
     * Yes/no form of the count that does not recurse: true as soon as the folder has its own marks
     * or has any non-deleted child folder.
     */
    public static boolean marksFolderHasData(Element.Folder marksFolder)
    {
        if (marksFolder == null)
        {
            return false;
        }

        int elementsCount = Tables.MARKS.getMarksCountInFolder(marksFolder.getId());

        if (elementsCount > 0)
        {
            return true;
        }
        else
        {
            HashSet<Element> childs = new HashSet<>();
            childs.addAll(marksFolder.getChilds());
            
            for (Element e : childs)
            {
                if (e instanceof Element.Folder)                
                {
                    Element.Folder folder = (Element.Folder)e;
                    
                    if (!folder.isDeleted())
                    {
                        return true; // any non-deleted subfolder counts as data, even if it is empty
                    }
                }
            }
            
            return false;
        }


        
    }

    



    /**
     * Item views must carry their OneMarkItemClass as the view tag; any other tag, no tag or a
     * null view yields null.
     */
    public static OneMarkItemClass getMarkItemFromView(View markView)
    {
        if (markView == null)
        {
            return null;
        }

        Object tag = markView.getTag();

        if ((tag     != null) &&
            (tag instanceof OneMarkItemClass))
        {
            return (OneMarkItemClass)tag;
        }


        return null;
    }

    /**
     * A move needs two non-null, unequal items, a source that is not the navigation stub and a
     * target whose isFolder flag is set; the target's isNavigationFolder flag plays no part here.
     */
    public static boolean canMoveMarkItem(OneMarkItemClass markOriginalItem, OneMarkItemClass markDestinationItem)
    {
        if ((markOriginalItem != null) &&
                (markDestinationItem != null))
        {
            // Relies on OneMarkItemClass.equals, so dropping an item onto itself is refused.
            if (markOriginalItem.equals(markDestinationItem))
            {
                return false; 
            }

            if (markOriginalItem.isNavigationFolder)
            {
                return false; // заглушка, которая посылает нас на "уровень вверх"
            }

            if (!markDestinationItem.isFolder)
            {
                return false; // можно перемещать только в папку
            }

            return true;
        }

        return false;
    }



    /**
     * Returns null exactly when canMoveMarkItem refuses, and marksOnDragListener treats that as a
     * rejected drop. Otherwise the question has two parts. The first says what moves: a mark, or a
     * folder with an extra phrase when marksFolderHasData is true. The second says where: one
     * level up for the navigation item, or the destination folder's view name.
     */
    public static String getDialogQuestionText(OneMarkItemClass markOriginalItem , OneMarkItemClass markDestinationItem)
    {
        if (!MarksDragAndDropUtils.canMoveMarkItem(markOriginalItem, markDestinationItem))
        {
            return null;
        }

        StringBuilder dialogText = new StringBuilder("");

        if (!markOriginalItem.isFolder) 
        {
            // "пометку из папки ... перенести в папку
            dialogText.append("Переместить пометку");
        }
        else
        {
            // The folder is looked up by the item's folderId and cast to Element.Folder; the
            // destination is resolved the same way below.
            Element.Folder markFolder = (Element.Folder)Container.ensureElementByID(markOriginalItem.folderId, 13);
            // "папку из папки ... перенести в папку ...

            dialogText.append("Переместить папку");

            if (MarksDragAndDropUtils.marksFolderHasData(markFolder))
            {
                dialogText.append(" вместе с содержимым");
            }

        }


        if (markDestinationItem.isNavigationFolder)
        {
            dialogText.append(" на уровень выше?");
        }
        else
        {
            Element.Folder markDestinationFolder = (Element.Folder)Container.ensureElementByID(markDestinationItem.folderId, 13);
            // The view name is placed inside quotes, so a folder named Work ends the text with ' в
            // папку "Work"?'.
            String folderViewName = markDestinationFolder.getViewName();

            dialogText.append(
                    String.format(" в папку \"%s\"?",folderViewName)
            );
        }

        return dialogText.toString();
    }



    /**
     * The dragged item is expected as the event's local state; any other value, or a null event,
     * yields null.
     */
    public static OneMarkItemClass getMarkItemFromDragEvent(DragEvent event)
    {
        if (event == null)
        {
            return null;
        }

        Object state = event.getLocalState();

        if ((state     != null) &&
            (state instanceof OneMarkItemClass))
        {
            return (OneMarkItemClass)state;
        }

        return null;
    }


    /**
     * The navigation stub, which leads one level up, cannot be dragged; any other non-null item
     * can.
     */
    public static boolean canDragMarkItem(OneMarkItemClass markOriginalItem)
    {
        if (markOriginalItem == null)
        {
            return false;
        }

        if (markOriginalItem.isNavigationFolder)
        {
            return false;
        }

        // куда еще можно дрэгать -  это заглушка, которая отправляет нас вверх

        return true;
    }



    /**
     * One listener shared by all item views: the view it is attached to is the possible
     * destination, identified by its tag, and the dragged item comes from the event.
     */
    public static View.OnDragListener marksOnDragListener = new View.OnDragListener()
    {
        @Override
        public boolean onDrag(View dragView, DragEvent dragEvent)
        {
            if (dragEvent != null)
            {
                int dragAction = dragEvent.getAction();

                // The start callback's answer is returned directly; if that callback is missing or
                // the view has no item tag, control falls through to the final return false.
                if (dragAction == DragEvent.ACTION_DRAG_STARTED)
                {
                    if (globalMarksDragStartInterface != null)
                    {
                        OneMarkItemClass markDestinationItem = getMarkItemFromView(dragView);

                        if (markDestinationItem != null)
                        {
                            OneMarkItemClass markOriginalItem = MarksDragAndDropUtils.getMarkItemFromDragEvent(dragEvent);

                            return globalMarksDragStartInterface.onDragStart(markOriginalItem,markDestinationItem);
                        }
                    }
                }

                // Enter and exit return true even without callbacks; the exit callback gets null
                // for the dragged item.
                if (dragAction == DragEvent.ACTION_DRAG_ENTERED)
                {
                    if (globalMarksDragEnterInterface != null)
                    {
                        OneMarkItemClass markDestinationItem = getMarkItemFromView(dragView);
                        OneMarkItemClass markOriginalItem = getMarkItemFromDragEvent(dragEvent);

                        globalMarksDragEnterInterface.onDragEnter(dragView, markOriginalItem, markDestinationItem);
                    }

                    return true;
                }

                if (dragAction == DragEvent.ACTION_DRAG_EXITED)
                {
                    if (globalMarksDragExitInterface != null)
                    {
                        OneMarkItemClass markDestinationItem = getMarkItemFromView(dragView);

                        globalMarksDragExitInterface.onDragExit(dragView,null,markDestinationItem);
                    }

                    return true;
                }

                // A drop is accepted only when the move passes canMoveMarkItem and a dialog
                // callback exists; a refused move returns false at once, and a missing callback
                // falls through to the final return false.
                if (dragAction == DragEvent.ACTION_DROP)
                {
                    OneMarkItemClass markDestinationItem = getMarkItemFromView(dragView);

                    if (markDestinationItem != null)
                    {
                        OneMarkItemClass markOriginalItem = getMarkItemFromDragEvent(dragEvent);

                        String dialogQuestionText = getDialogQuestionText(markOriginalItem, markDestinationItem);

                        if (dialogQuestionText == null)
                        {
                            return false;
                        }

                        if (globalMarksDragDropDialogInterface != null)
                        {
                            globalMarksDragDropDialogInterface.onDragDropDialog(
                                    dragView,
                                    markOriginalItem,
                                    markDestinationItem,
                                    dialogQuestionText
                            );

                            return true;
                        }
                    }
                }

                // The ended callback gets the view's own item as the second item and null for the
                // dragged one.
                if (dragAction == DragEvent.ACTION_DRAG_ENDED)
                {
                    if (globalMarksDragEndedInterface != null)
                    {
                        OneMarkItemClass markDestinationItem = getMarkItemFromView(dragView);

                        globalMarksDragEndedInterface.onDragEnded(dragView,null,markDestinationItem);
                    }

                    return true;
                }
            }

            return false;
        }
    };
	
	
	
}
