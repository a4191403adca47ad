/*
 * Binds NoteItemClass entries to rows that show an icon built from the note's descriptor string,
 * the note name, and an optional alarm image. The alarm image is animated and shown while the
 * note's type 7 reminder status is above 0; otherwise the animation is stopped and the image
 * hidden. Rows are reused through a ViewHolder kept in the view tag. Count and items come from the
 * list given to the constructor.
 */
package ru.talvovan.saharprom.listadapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.ValueAnimatorController;

public class NotesListAdapter extends ArrayAdapter {
    private final BaseActivity context;
    private List<NoteItemClass> noteItems;

    public NotesListAdapter(BaseActivity context, List<NoteItemClass> noteItems) {
        // As in the archive adapter, ArrayAdapter gets only the layout, so getCount and getItem
        // read noteItems, which must be non-null.
        super(context, R.layout.one_note_layout);

        this.context = context;

        this.noteItems = noteItems;
    }

    @Override
    public int getCount() {
        return this.noteItems.size();
    }

    @Override
    public Object getItem(int index) {
        return this.noteItems.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NoteItemClass item = (NoteItemClass)getItem(position);

        if (item == null) {
            return convertView;
        }

        ViewHolder holder;

        /*
         * ViewHolder pattern. It makes the list view faster (we don't need
         * to call findViewById on each row).
         */
        if (convertView == null) {
            LayoutInflater inflater = BaseActivity.getOwnLayoutInflater(context);
            // With a null root the attach flag has no effect and the inflated row itself is
            // returned.
            convertView =  inflater.inflate(R.layout.one_note_layout, null, true);

            TextView text = (TextView)convertView.findViewById(R.id.noteNameText);
            ImageView img = (ImageView)convertView.findViewById(R.id.noteColorImage);
            ImageView imgAnim = (ImageView)convertView.findViewById(R.id.noteAnimationImage);

            holder = new ViewHolder();

            holder.noteColor = img;
            holder.noteName = text;
            holder.noteAnimImg = imgAnim;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rebuilt on every bind, so the file extension and alarm marker follow the note's current
        // state.
        holder.noteColor.setImageDrawable(ResImages.getDrawable(item.getNoteColorAsRes()));

        FontController.setFontToChild(holder.noteName, context);

        holder.noteName.setText(item.noteName);

        // A layout without the animation image skips all alarm handling.
        if (holder.noteAnimImg != null) {
            // The same test as isNoteAlarmRunning, but it also accepts a null noteElem and treats
            // it as no alarm.
            boolean isNoteAlarm = (item != null) && (item.noteElem != null) && (item.noteElem.getReminderStatusByType(7) > 0);

            if (isNoteAlarm) {
                // A negative result leaves the image as it was. A positive result also sets the
                // mark_alarm drawable, and zero keeps the current drawable; in both cases the
                // image is then shown.
                int animatorRes = ValueAnimatorController.setAnimatorToView(111,
                                                                            holder.noteAnimImg, true, "noteInList", context);

                if (animatorRes < 0) {
                    // ошибка
                } else {
                    if (animatorRes > 0) {
                        // установим изображение будильника
                        holder.noteAnimImg.setImageDrawable(ResImages.getDrawable("mark_alarm"));
                    }

                    BaseActivity.invalidateImgForAlarmAnimation(holder.noteAnimImg);
                    holder.noteAnimImg.setVisibility(View.VISIBLE);
                }
            } else { // если заметка не находится в состоянии анимации
                // Only a result of 0 resets pivot and rotation; the image is hidden whatever the
                // result.
                int animatorRes = ValueAnimatorController.setAnimatorToView(111,
                                                                            holder.noteAnimImg, false, "noteInList", context);

                if (animatorRes == 0) { // если анимация была остановлена, то необходимо вернуть основные
                                        // свойства вью в дефолтное состояние
                    holder.noteAnimImg.setPivotX(0);
                    holder.noteAnimImg.setPivotY(0);
                    holder.noteAnimImg.setRotation(0f);
                }

                // Hiding it in every non-alarm case keeps a recycled row from showing an alarm
                // image left over from another note.
                holder.noteAnimImg.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    /**
     * Caches the views found once for each inflated row.
     */
    public final static class ViewHolder {
        TextView noteName;
        ImageView noteColor;
        TextView textOfMsg;
        ImageView noteAnimImg;
    }
}
