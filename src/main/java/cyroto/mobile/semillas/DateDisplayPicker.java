package cyroto.mobile.semillas;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Text field that holds a date as yyyy-MM-dd, the format FuncionesGenerales.isDate accepts. A tap
 * opens a DatePickerDialog on the date already shown (today when the text is not a valid date)
 * and the chosen date replaces the text. A disabled field gets no clicks, so no dialog opens.
 */
public class DateDisplayPicker extends AppCompatTextView {

    /** Parsed with Locale.US so the digits are ASCII whatever the device language. */
    private static final String FORMATO = "yyyy-MM-dd";

    public DateDisplayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    private void showDialog() {
        // Gregorian like the DatePicker, whatever the device calendar.
        Calendar cal = new GregorianCalendar();
        String texto = getText().toString();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(FORMATO, Locale.US);
            sdf.setLenient(false);
            cal.setTime(sdf.parse(texto));
        } catch (ParseException e) {
            // Not a date yet: the dialog starts on today.
        }

        DatePickerDialog dialog = new DatePickerDialog(getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // month is 0-based
                        setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1,
                                dayOfMonth));
                    }
                },
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }
}
