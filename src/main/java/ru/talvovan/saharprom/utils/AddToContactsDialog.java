/*
 * Shows a modal dialog in which the user either picks an existing contact group from a spinner or
 * types a new group name, then reports the outcome through OnAddToGroupListener. Before the views
 * are built, the static availableGroups list is rebuilt from the contacts catalog and sorted, with
 * a null placeholder at index 0. The spinner shows that placeholder as a grey prompt and hides it
 * from its drop-down. Spinner positions map directly onto availableGroups indices, and the OK
 * handler depends on that. Each call dismisses the previous dialog held in the static field, so
 * only one instance is live at a time.
 */
package ru.talvovan.saharprom.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Catalog;
import ru.talvovan.saharprom.catalog.Container;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.catalog.Element.ContactGroup;
import ru.talvovan.saharprom.catalog.User;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.ustr.StringEx;

public class AddToContactsDialog
{
    /**
     * The dialog currently on screen. It is replaced on every show and set to null after OK or
     * Cancel dismiss it.
     */
    private static Dialog addToContactsDialog;

    /**
     * Filled by fillAndSortAvailableGroups and read by the index lookups and the OK handler.
     * Whenever at least one group exists, index 0 holds null, so spinner position N is
     * availableGroups.get(N).
     */
    private static ArrayList<ContactGroup> availableGroups = new ArrayList<>();

    /**
     * Values for dType. Add mode pre-selects from oldGroup and rejects duplicate new names. Every
     * other value behaves as move mode, which reports CANCEL when the target equals oldGroup.
     */
    public static final int DIALOG_TYPE_ADD_CONTACT = 0;
    public static final int DIALOG_TYPE_MOVE_CONTACT = 1;

    /**
     * Passed as the first argument of the listener callback.
     */
    public static final int OK_BUTTON_CHOICE = 0;
    public static final int CANCEL_BUTTON_CHOICE = 1;

    /**
     * Text put in the new-group field when no other name is pre-selected.
     */
    public static final String DEFAULT_NEW_GROUP_NAME = "Мои контакты";

    /**
     * Set from the font controller on each show; the spinner and edit text sizes are derived from
     * it.
     */
    private static float textSize;

    /**
     * On OK, at most one of chosenGroup and newGroupName is non-null. On Cancel or dismissal, both
     * are null.
     */
    public interface OnAddToGroupListener
    {
        public void onAddToGroupListener( int choice, ContactGroup chosenGroup, String newGroupName );
    }

    /**
     * Clears and rebuilds availableGroups from non-deleted, non-virtual catalog elements, sorts
     * them with the priority comparator, then inserts the null placeholder. For example, three
     * kept groups give a list of size 4: [null, g1, g2, g3]. With no groups kept the list stays
     * empty and gets no placeholder.
     */
    public static void fillAndSortAvailableGroups() {
        availableGroups.clear();
        Catalog contactsGroups = Container.ensureCatalogByID( -1 );

        ArrayList<Element> groups = new ArrayList<>();
        contactsGroups.fillElements( groups );

        int neededElements = 0;
        for ( Iterator<Element> it = groups.iterator(); it != null && it.hasNext(); ) {
            Element group = it.next();

            if ( group != null ) {
                if ( !group.isDeleted() && !group.isVirtual() ) {
                    // The group with id 1 is renamed before it is listed, so the spinner shows the
                    // fixed name instead of the stored one.
                    if ( group.getId() == 1 ) {
                        group.setName( "Прочие контакты" );
                    }

                    // The cast assumes every kept catalog element is a ContactGroup.
                    availableGroups.add( (ContactGroup) group );
                    ++ neededElements;
                }
            }
        }

        Collections.sort( availableGroups, Element.getCompareByPriorityID() );

        // The placeholder is inserted after sorting so that it stays at position 0, which is where
        // the adapter draws the prompt.
        if ( neededElements > 0 ) {
            availableGroups.add( 0, null );
        }
    }

    /**
     * Returns the position of the first group whose bindedElement equals el, or whose name equals
     * el's name. It returns 0 for a null el or an empty list, and -1 when nothing matches. Index 0
     * is the null placeholder and is skipped, so a real match is always 1 or more.
     */
    public static int getElementIndexInAvailableGroupsByElement( Element el ) {
        if ( el == null ) {
            return 0;
        }

        if ( availableGroups.size() == 0 ) {
            return 0;
        }

        int retVal = -1;

        for ( int i = 0; i < availableGroups.size(); ++ i ) {
            Element e = availableGroups.get( i );
            if ( e != null && ( e instanceof ContactGroup ) ) {
                ContactGroup cg = (ContactGroup) e;
                if ( ( cg.bindedElement != null ) && cg.bindedElement.equals( el ) || cg.getName().equals( el.getName() ) ) {
                    retVal = i;
                    break;
                }
            }
        }

        return retVal;
    }

    /**
     * Exact, case-sensitive name lookup with the same return rules: 0 for a null name or an empty
     * list, -1 when nothing matches, otherwise a position of 1 or more.
     */
    public static int getElementIndexInAvailableGroupsByName( String name ) {
        if ( name == null ) {
            return 0;
        }

        if ( availableGroups.size() == 0 ) {
            return 0;
        }

        int retVal = -1;

        for ( int i = 0; i < availableGroups.size(); ++ i ) {
            Element e = availableGroups.get( i );
            if ( e != null && ( e instanceof ContactGroup ) ) {
                if ( ((ContactGroup) e).getName().equals( name ) ) {
                    retVal = i;
                    break;
                }
            }
        }

        return retVal;
    }

    /**
     * element is the contact being filed. oldGroup drives the pre-selection in add mode and the
     * no-change check in move mode. onAdd may be null.
     */
    public static void showAddToContactsDialog(
        final BaseActivity context,
        final Element element,
        final Element oldGroup,
        final OnAddToGroupListener onAdd,
        final int dType )
    {
        // Closing any earlier instance first means the static dialog field and availableGroups
        // serve only this dialog.
        BaseActivity.dismissDialog( addToContactsDialog );
        addToContactsDialog = null;

        // Reset so that the first onItemSelected call, which is not a user pick, is skipped again
        // for this dialog.
        spinnerClickHappened = false;
        spinnerInitComplete = false;

        LayoutInflater inflater = BaseActivity.getOwnLayoutInflater( context );
        final RelativeLayout layoutDialog = (RelativeLayout) inflater.inflate( R.layout.add_to_contacts_dialog_layout, null );
        addToContactsDialog = DialogUtils.createDialog( context, layoutDialog );
        addToContactsDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        addToContactsDialog.getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );

        // Дополнительно: размер шрифта в spinner'е и в EditText'е
        textSize = FontAdjustmentRepresentationController.getContactsOrgNameSPSize();
        final int textSizeForSpinnerInSp = FontController.getDefTextSizeInSPSmall( (int) textSize );

        LinearLayout top = (LinearLayout) layoutDialog.findViewById( R.id.addToContactsDialogTopPart );
        // The casts assume these mipmaps are nine-patch resources.
        OldCompat.setBackground( top, (NinePatchDrawable) ResImages.safeGetDrawableFromResById( context, R.mipmap.login_top ) );

        // 15dp bottom padding under the caption. The same variable is reused below for 10dp side
        // padding.
        int padding = FontController.getPixelsFromDP( (float) 15, context );
        LinearLayout captionPart = (LinearLayout) layoutDialog.findViewById( R.id.addToContactsDialogCaptionLayout );
        OldCompat.setBackground( captionPart, (NinePatchDrawable) ResImages.safeGetDrawableFromResById( context, R.mipmap.login_top_content ) );
        captionPart.setPadding( 0, 0, 0, padding );

        padding = FontController.getPixelsFromDP( (float) 10, context );
        LinearLayout middle = (LinearLayout) layoutDialog.findViewById( R.id.addToContactsDialogMiddlePart );
        OldCompat.setBackground( middle, (NinePatchDrawable) ResImages.safeGetDrawableFromResById( context, R.mipmap.login_bottom_content ) );
        middle.setPadding( padding, 0, padding, 0 );
        LinearLayout bottom = (LinearLayout) layoutDialog.findViewById( R.id.addToContactsDialogBottomPart );
        OldCompat.setBackground( bottom, (NinePatchDrawable) ResImages.safeGetDrawableFromResById( context, R.mipmap.login_bottom ) );

        TextView caption = (TextView) layoutDialog.findViewById( R.id.addToContactsDialogCaptionText );
        FontController.setDefaultTypefaceToView( caption, context );
        FontController.setTextSizeToView( caption, textSize );

        if ( dType == DIALOG_TYPE_ADD_CONTACT ) {
            caption.setText( "Добавить в группу контактов" );
        } else {
            caption.setText( "Переместить в группу контактов" );
        }

        // Must run before namesArray and the adapter are built, because both index into
        // availableGroups.
        fillAndSortAvailableGroups();

        // Приготовим список имеющихся групп для добавления. В том числе кстати, с целью последующей проверки на дублирование
        final ArrayList<String> namesArray = new ArrayList<String>();

        // namesArray runs parallel to availableGroups index for index, with "" for the
        // placeholder. It feeds the adapter and the duplicate-name check on OK.
        for ( int i = 0; i < availableGroups.size(); ++ i ) {
            Element e = availableGroups.get( i );
            if ( e != null ) {
                namesArray.add( e.getName() );
            } else {
                namesArray.add( "" );    // Оставим пустое место
            }
        }

        final int paddingForSpinner = FontController.getPixelsFromDP( 5.0f, context );
        // Restyles every row with a white background, the default typeface and the smaller spinner
        // text size.
        final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>( context, android.R.layout.simple_spinner_item, namesArray )
        {
            @Override
            public View getView( int position, View convertView, ViewGroup parent ) {
                View view = super.getView( position, convertView, parent );
                if ( view == null ) {
                    return convertView;
                }

                TextView textEx;

                textEx = (TextView) view;

                view.setBackgroundColor( Color.WHITE );

                FontController.setDefaultTypefaceToView( textEx, context );

                textEx.setPadding( paddingForSpinner, paddingForSpinner, textEx.getPaddingRight(), paddingForSpinner );

                FontController.setTextSizeToView( textEx, textSizeForSpinnerInSp );

                String color = "#000000";
                // Position 0 is the null placeholder, so in the closed spinner its empty text is
                // replaced by a dimmed prompt.
                boolean emptySelectPosition = position == 0;

                if ( emptySelectPosition ) {
                    color = "#60000000";
                }

                if ( emptySelectPosition ) {
                    textEx.setText( "Выберите группу" );
                }

                textEx.setTextColor( Color.parseColor( color ) );

                return view;
            }

            @Override
            public View getDropDownView( int position, View convertView, ViewGroup parent )
            {
                TextView textEx = null;

                boolean emptySelectPosition = position == 0;

                if ( emptySelectPosition ) {
                    // The placeholder gets a fresh zero-height, GONE TextView so it cannot be
                    // picked from the drop-down.
                    View view = new TextView( getContext() );
                    textEx = (TextView) view;
                    textEx.setVisibility( View.GONE );
                    textEx.setHeight( 0 );
                    textEx.setVisibility( View.GONE );
                } else {

                    // null is passed instead of convertView so the hidden placeholder view is
                    // never recycled into a real row.
                    View view = super.getDropDownView( position, null, parent );
                    textEx = (TextView) view;
                    view.setBackgroundColor( Color.WHITE );

                    FontController.setDefaultTypefaceToView( textEx, context );

                    textEx.setPadding( paddingForSpinner, paddingForSpinner, textEx.getPaddingRight(), paddingForSpinner );

                    FontController.setTextSizeToView( textEx, textSizeForSpinnerInSp );
                }

                return textEx;

            }
        };

        // rb1 selects "pick from list" and rb2 selects "new group"; the OK handler branches on
        // whichever is checked.
        final RadioButton data_rb1 = (RadioButton) layoutDialog.findViewById( R.id.addToContactsDialogRbFromList );
        final RadioButton data_rb2 = (RadioButton) layoutDialog.findViewById( R.id.addToContactsDialogRbOther );

        data_rb2.setText( StringEx.safeGetStringFromRes( context, R.string.add_to_contacts_dialog_new_group_chooser_caption ) );

        final LinearLayout errorLayout = (LinearLayout) layoutDialog.findViewById( R.id.addToContactsDialogErrorLayout );
        final TextView errorLayoutCaption = (TextView) layoutDialog.findViewById( R.id.addToContactsDialogErrorCaption );
        FontController.setDefaultTypefaceToView( errorLayoutCaption, context );

        FontController.setTextSizeToView( errorLayoutCaption, textSizeForSpinnerInSp );

        // The error row starts hidden and is shown only by a failed OK validation.
        errorLayout.setVisibility( View.GONE );

        final EditText groupNameEdit = (EditText) layoutDialog.findViewById( R.id.addToContactsDialogGroupNameEdit );
        FontController.setDefaultTypefaceToView( groupNameEdit, context );
        FontController.setTextSizeToView( groupNameEdit, textSizeForSpinnerInSp );

        // Touching the name field switches to new-group mode, clears any error, and restores focus
        // and cursor, which picking from the spinner turns off. Returning false lets the EditText
        // still handle the touch itself.
        groupNameEdit.setOnTouchListener( new View.OnTouchListener() {
            public boolean onTouch( View view, MotionEvent event ) {
                if ( data_rb2 != null ) {
                    if ( !data_rb2.isChecked() ) {
                        showErrorLayout( false, errorLayout, errorLayoutCaption, "" );

                        data_rb2.setChecked( true );
                    }
                }

                manageCursorInEdit( groupNameEdit, true );
                return false;
            }
        } );

        // The same mode switch for click events on the field.
        groupNameEdit.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                if ( data_rb2 != null ) {
                    if ( !data_rb2.isChecked() ) {
                        showErrorLayout( false, errorLayout, errorLayoutCaption, "" );
                        data_rb2.setChecked( true );
                    }
                }

                manageCursorInEdit( groupNameEdit, true );


            }
        } );

        // Any edit to the name hides a pending error message.
        groupNameEdit.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {}

            @Override
            public void afterTextChanged( Editable s ) {
                showErrorLayout( false, errorLayout, errorLayoutCaption, "" );
            }
        } );

        final LinearLayout spinnerLayout = (LinearLayout) layoutDialog.findViewById( R.id.addToContactsDialogSpinnerLayout );
        final Spinner groupSpinner = (Spinner) layoutDialog.findViewById( R.id.addToContactsDialogGroupSpinner );
        groupSpinner.setAdapter( spinnerAdapter );

        // The arrow image and the surrounding layout both open the spinner's popup, so the whole
        // row acts as the spinner.
        View.OnClickListener showDropDownListenerForSpinner = new View.OnClickListener() {
            public void onClick( View v ) {
                if ( groupSpinner != null ) {
                    groupSpinner.performClick();

                    spinnerClickHappened = true;
                }
            }
        };

        ImageView spinnerButton = (ImageView) layoutDialog.findViewById( R.id.addToContactsDialogGroupSpinnerDropdownImage );
        if ( spinnerButton != null ) {
            spinnerButton.setOnClickListener( showDropDownListenerForSpinner );
        }

        if ( spinnerLayout != null ) {
            spinnerLayout.setOnClickListener( showDropDownListenerForSpinner );
        }

        ImageButton buttonOk = (ImageButton) layoutDialog.findViewById( R.id.addToContactsDialogBtnOk );
        // Checks run in order: a group must be chosen or a non-empty name entered, then duplicate
        // names (add mode only), then membership. Each failure shows an error and returns, leaving
        // the dialog open.
        buttonOk.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                ContactGroup contactGroup = null;
                String newGroupName = null;

                if ( data_rb1 != null && data_rb1.isChecked() ) {
                    int selPos = groupSpinner.getSelectedItemPosition();
                    // Position 0 is the placeholder, and -1 means no selection, so both leave
                    // contactGroup null.
                    if ( selPos > 0 ) {    // Разрешено выбирать только позиции больше 1-й
                        contactGroup = (ContactGroup) availableGroups.get( selPos );
                    }

                    if ( contactGroup == null ) {
                        showErrorLayout( true, errorLayout, errorLayoutCaption, "Необходимо выбрать группу" );
                        return;
                    }

                } else if ( data_rb2 != null && data_rb2.isChecked() ) {

                    if ( groupNameEdit != null ) {
                        newGroupName = groupNameEdit.getText().toString();
                    }

                    if ( StringEx.isStringEmpty( newGroupName ) ) {
                        showErrorLayout( true, errorLayout, errorLayoutCaption, "Необходимо ввести название группы" );
                        return;
                    }
                }

                // Дополнительно: если производится добавление клиента в новую группу, но группа с данным именем
                // уже существует, показать сообщение об ошибке

                if ( dType == DIALOG_TYPE_ADD_CONTACT && newGroupName != null && newGroupName.length() > 0 ) {
                    // This is a case-sensitive equals over the listed names, so a name that
                    // differs from an existing one only by case is accepted.
                    if ( namesArray.contains( newGroupName ) ) {
                        showErrorLayout( true, errorLayout, errorLayoutCaption, "Это название уже занято" );
                        return;
                    }
                }

                // Опять проверка - на этот раз, мб, ползователь в своем стремлении добавить клиента в группу
                // лажанулся, выбрав текущую
                if ( contactGroup != null && contactGroup.hasChild( element ) ) {
                    showErrorLayout( true, errorLayout, errorLayoutCaption, "Пользователь уже в группе" );
                    return;
                }

                // Опция не изменилась
                boolean optionNotChanged = false;

                // In move mode, picking the current group or typing its exact name is reported as
                // CANCEL. For example, with oldGroup named "Work", typing "Work" sends CANCEL
                // together with newGroupName "Work".
                if ( dType == DIALOG_TYPE_MOVE_CONTACT && oldGroup != null && ( oldGroup.equals( contactGroup ) || oldGroup.getName().equals( newGroupName ) ) ) {
                    optionNotChanged = true;
                }

                if ( onAdd != null ) {
                    // The listener is called before the dialog is dismissed.
                    onAdd.onAddToGroupListener( ( optionNotChanged ? CANCEL_BUTTON_CHOICE : OK_BUTTON_CHOICE ), contactGroup, newGroupName );
                }

                if ( groupNameEdit != null ) {
                    BaseActivity.hideSoftKeyboard( context, groupNameEdit );
                }

                BaseActivity.dismissDialog( addToContactsDialog );
                addToContactsDialog = null;


            }
        } );
        // The list is empty only when the catalog had no usable groups; in that case only the
        // new-group option stays usable.
        if ( availableGroups.size() == 0 ) {
            data_rb1.setEnabled( false );
            groupSpinner.setEnabled( false );
        }

        ImageButton buttonCancel = (ImageButton) layoutDialog.findViewById( R.id.addToContactsDialogBtnCancel );
        // Cancel reports CANCEL with both values null.
        buttonCancel.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                if ( onAdd != null ) {
                    onAdd.onAddToGroupListener( CANCEL_BUTTON_CHOICE, null, null );
                }

                if ( groupNameEdit != null ) {
                    BaseActivity.hideSoftKeyboard( context, groupNameEdit );
                }

                BaseActivity.dismissDialog( addToContactsDialog );
                addToContactsDialog = null;
            }
        } );

        // Pre-selection falls back in steps. First, in add mode, oldGroup's position is used.
        // Otherwise the user's mainSection is tried, and its name also becomes the new-group text.
        // Last comes a lookup of the default name.
        int selectedGroupPos = -1;
        String selectedNewGroupName = null;

        boolean setSelectionFromOldGroup = false;

        if ( dType == DIALOG_TYPE_ADD_CONTACT && oldGroup != null ) {
            selectedGroupPos = getElementIndexInAvailableGroupsByElement( oldGroup );

            if ( selectedGroupPos >= 0 ) {
                setSelectionFromOldGroup = true;
            }
        }

        // This also covers add mode when oldGroup was not found, since the lookup returned -1.
        if ( !setSelectionFromOldGroup ) {
            // Пока предусматриваем вариант, при котором получить старую группу нельзя. Поэтому, возможно, следует
            // определить ее по основному разделу юзера

            if ( element != null && element instanceof User ) {
                User u = (User) element;

                if ( u.mainSection != null ) {
                    selectedNewGroupName = u.mainSection.getName();
                    selectedGroupPos = getElementIndexInAvailableGroupsByElement( u.mainSection );
                }
            }
        }

        // Reached only if step two produced no name, for example when element is not a User.
        // selectedGroupPos can still be -1 afterwards.
        if ( selectedGroupPos < 0 && selectedNewGroupName == null ) {
            // Мб, хоть что-то удастся из нашего списка получить
            selectedGroupPos = getElementIndexInAvailableGroupsByName( "Мои контакты" );
            selectedNewGroupName = DEFAULT_NEW_GROUP_NAME;
        }

        // Called before the selection listener is attached. The spinner still delivers an
        // onItemSelected call during its first layout, which spinnerInitComplete absorbs.
        groupSpinner.setSelection( selectedGroupPos );

        final RadioButton finalRbGroupMainRadio = data_rb1;

        groupSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> parent, android.view.View view, int pos, long id ) {
                // Skips that initial callback, so pre-selection does not force rb1 on or disable
                // the name field.
                if ( !spinnerInitComplete ) {
                    spinnerInitComplete = true;
                    return;
                }

                showErrorLayout( false, errorLayout, errorLayoutCaption, "" );

                if ( pos >= 0 )    // Всегда true
                {
                    if ( finalRbGroupMainRadio != null && !finalRbGroupMainRadio.isChecked() ) {
                        showErrorLayout( false, errorLayout, errorLayoutCaption, "" );
                        finalRbGroupMainRadio.setChecked( true );
                    }

                    if ( groupNameEdit != null ) {
                        BaseActivity.hideSoftKeyboard( context, groupNameEdit );
                        // Picking a group turns off the name field's focus and cursor. Touching
                        // the field turns them back on.
                        manageCursorInEdit( groupNameEdit, false );
                    }
                }
            }

            public void onNothingSelected( AdapterView<?> arg0 ) {
                showErrorLayout( false, errorLayout, errorLayoutCaption, "" );
            }
        } );


        // A real group (position 1 or more) checks rb1. Otherwise the name field is filled and rb2
        // is checked. For example, a mainSection "Suppliers" that is not listed gives position -1,
        // the text "Suppliers", and rb2 checked. Both checks are posted so they run after the view
        // is attached.
        if ( selectedGroupPos > 0 ) {
            final Spinner spinnerForPost = groupSpinner;
            final RadioButton finalRB1 = data_rb1;
            finalRB1.post( new Runnable() {
                public void run() {
                    if ( finalRB1 != null ) {
                        finalRB1.setChecked( true );
                    }

                    if ( spinnerForPost != null ) {
                        spinnerForPost.requestFocus();
                    }
                }
            } );
        } else {
            if ( selectedNewGroupName != null ) {
                groupNameEdit.setText( selectedNewGroupName );
            } else {
                groupNameEdit.setText( DEFAULT_NEW_GROUP_NAME );
            }

            // Places the cursor after the pre-filled text.
            groupNameEdit.setSelection( groupNameEdit.getText().length() );

            final RadioButton finalRB2 = data_rb2;
            finalRB2.post( new Runnable() {
                public void run() {
                    finalRB2.setChecked( true );
                }
            } );
        }

        // Обработчик события dismiss
        addToContactsDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
            // Runs on every dismissal of this dialog, reporting CANCEL with nulls and hiding the
            // keyboard.
            public void onDismiss( DialogInterface dialog ) {
                if ( onAdd != null ) {
                    onAdd.onAddToGroupListener( CANCEL_BUTTON_CHOICE, null, null );
                }

                if ( groupNameEdit != null ) {
                    BaseActivity.hideSoftKeyboard( context, groupNameEdit );
                }
            }
        } );

        // Выровняем высоту радиокнопок и поля ввода по высоте блока со spinner'ом
        invalidateViewHeights( spinnerLayout, groupNameEdit, data_rb1, data_rb2 );

        // Heights were set before show, while the views were not yet laid out.
        addToContactsDialog.show();
    }

    /**
     * Null-tolerant toggle between VISIBLE and GONE; the check below treats INVISIBLE as not
     * visible.
     */
    public static void setVisibilityToPseudoChooseTextView( TextView textView, boolean visibility ) {
        if ( textView == null ) {
            return;
        }

        textView.setVisibility( visibility ? View.VISIBLE : View.GONE );
    }

    public static boolean isPseudoChooseTextViewVisible( TextView textView ) {
        if ( textView == null ) {
            return false;
        }

        if ( textView.getVisibility() == View.VISIBLE ) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing if any argument is null. The text is replaced even when hiding, so callers pass
     * "" to clear it.
     */
    public static void showErrorLayout( boolean showIt, LinearLayout layoutInner, TextView innerText, String text ) {
        if ( layoutInner != null && innerText != null && text != null ) {
            innerText.setText( text );

            layoutInner.setVisibility( showIt ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Sets both radio buttons to the measured height of the spinner block so the rows line up; the
     * name field takes at least that height and grows to fit its text and its background's padding.
     * This must run before show(), while the views are not yet laid out.
     */
    public static void invalidateViewHeights( LinearLayout spinnerLayout, EditText nameLayout, RadioButton basicRB, RadioButton newGroupRB ) {
        if ( spinnerLayout == null || nameLayout == null || basicRB == null || newGroupRB == null ) {
            return;
        }

        spinnerLayout.measure( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        int height = spinnerLayout.getMeasuredHeight();

        newGroupRB.setHeight( height );
        basicRB.setHeight( height );
        newGroupRB.setHeight( height );

        nameLayout.setMinHeight( height );
    }

    /**
     * When enableIt is false, the field cannot take focus, show a cursor or be clicked; the touch
     * listener calls this again with true to restore it.
     */
    public static void manageCursorInEdit( EditText editView, boolean enableIt ) {
        if ( editView == null ) {
            return;
        }

        editView.setCursorVisible( enableIt );

        editView.setFocusable( enableIt );
        editView.setFocusableInTouchMode( enableIt );

        editView.setClickable( enableIt );
    }

    /**
     * spinnerClickHappened is set by the drop-down opener and reset on each show.
     */
    private static boolean spinnerClickHappened = false;
    /**
     * Static, so it is shared with the selection listener of the dialog shown most recently.
     */
    private static boolean spinnerInitComplete = false;
}
