/*
 * Shows one contact's fields as a vertical list of rows, with buttons to write an e-mail or place
 * a call. onCreate reads the ContactInfo passed as a serializable extra under "contact_extra".
 * populateDetails then walks the fields in a fixed order and, for each one with text, inflates a
 * plain, e-mail or phone row and appends it to detailLayout. Phone rows need the CALL_PHONE
 * permission, and a denial reported to onRequestPermissionsResult is shown as a snackbar on the
 * root layout.
 */
package at.gallavel.emerec.mobile.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.model2.ContactInfo;
import at.gallavel.emerec.mobile.navigation.AppUtils;

public class ContactDetailActivity extends AppCompatActivity {
    /**
     * Set once in onCreate from the launching intent; every populate step reads it.
     */
    private ContactInfo contact;
    private LinearLayout detailLayout;

    private LinearLayout rootLayout;

    /**
     * True only for a non-null, non-empty string; whitespace-only text still counts, so such a
     * field still gets a row.
     */
    private Boolean hasText(String str) {
        return (str != null && !str.isEmpty());
    }

    private void addEmailRow(String label, final String email) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent, so layout attributes on the row's root are not applied; addView
        // later attaches it with the container's default params.
        final View view = inflater.inflate(R.layout.contact_detail_email_item, null);
        TextView detailLabel = view.findViewById(R.id.detail_Label);
        TextView detailValue = view.findViewById(R.id.detail_Value);
        ImageButton sendEMailBtn = view.findViewById(R.id.send_email_button);

        detailLabel.setText(label);
        detailValue.setText(email);
        sendEMailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto: URI offers only e-mail apps, addressed to this
                // row's value.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + email));

                startActivity(intent);
            }
        });
        detailLayout.addView(view);
    }

    private void addPhoneRow(String label, final String phone) {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.contact_detail_phone_item, null);
        TextView detailLabel = view.findViewById(R.id.detail_Label);
        TextView detailValue = view.findViewById(R.id.detail_Value);
        ImageButton callPhoneBtn = view.findViewById(R.id.phone_call_button);

        detailLabel.setText(label);
        detailValue.setText(phone);

        callPhoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials at once and needs CALL_PHONE, and starting it without that
                // permission would throw. The permission is therefore checked first and, if
                // missing, only requested, with no call placed.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                Context context = getApplicationContext();

                if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 0 is the code onRequestPermissionsResult checks for.
                    ActivityCompat.requestPermissions(ContactDetailActivity.this,
                            new String[]{android.Manifest.permission.CALL_PHONE},
                            0);
                } else {
                    startActivity(intent);
                }
            }
        });

        detailLayout.addView(view);
    }

    private void addDetailRow(String label, String value) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.contact_detail_item, null);
        TextView detailLabel = view.findViewById(R.id.detail_Label);
        TextView detailValue = view.findViewById(R.id.detail_Value);

        // The mask must be set before setText, because links are found when the text is assigned;
        // web URLs in plain values become tappable.
        detailValue.setAutoLinkMask(Linkify.WEB_URLS);

        detailLabel.setText(label);
        detailValue.setText(value);
        detailLayout.addView(view);
    }

    private void populateDetails() {
        // The name row is always added; each later row appears only when its field has text, in
        // this fixed order.
        addDetailRow(
                getString(R.string.detail_name_label),
                contact.getFirstname() + " " + contact.getSurname());
        if(hasText(contact.getTitle()))
            addDetailRow(getString(R.string.detail_title_label), contact.getTitle());
        if(hasText(contact.getEMail()))
            addEmailRow(getString(R.string.detail_email_label), contact.getEMail());
        if(hasText(contact.getEMail2()))
            addEmailRow(getString(R.string.detail_email2_label), contact.getEMail2());
        if(hasText(contact.getTel()))
            addPhoneRow(getString(R.string.detail_telNumber_label), contact.getTel());
        if(hasText(contact.getMobile()))
            addPhoneRow(getString(R.string.detail_mobileNumber_label), contact.getMobile());
        if(hasText(contact.getTelBusiness()))
            addPhoneRow(getString(R.string.detail_telNumberB_label), contact.getTelBusiness());
        if(hasText(contact.getMobileBusiness()))
            addPhoneRow(getString(R.string.detail_mobileNumberB_label), contact.getMobileBusiness());
        if(hasText(contact.getStreet()))
            addDetailRow(getString(R.string.detail_address_label), contact.getStreet() + " " + contact.getNumber());
        // Postal code and municipality share one row, e.g. 1010 and Wien give "1010, Wien";
        // whether the row appears depends only on the postal code.
        if(contact.getPlz() != null)
            addDetailRow(getString(R.string.detail_plz_label), contact.getPlz().toString() + ", " + contact.getMunicipal());
        if(hasText(contact.getSvnr()))
            addDetailRow(getString(R.string.detail_svNr_label), contact.getSvnr());
        if(hasText(contact.getProfession()))
            addDetailRow(getString(R.string.detail_profession_label), contact.getProfession());
        if(hasText(contact.getOrganisation()))
            addDetailRow(getString(R.string.detail_organisation_label), contact.getOrganisation());
        // The addition label is a format string that receives the slot number 1 to 5.
        if(hasText(contact.getAddition1()))
            addDetailRow(getString(R.string.detail_addition, 1), contact.getAddition1());
        if(hasText(contact.getAddition2()))
            addDetailRow(getString(R.string.detail_addition, 2), contact.getAddition2());
        if(hasText(contact.getAddition3()))
            addDetailRow(getString(R.string.detail_addition, 3), contact.getAddition3());
        if(hasText(contact.getAddition4()))
            addDetailRow(getString(R.string.detail_addition, 4), contact.getAddition4());
        if(hasText(contact.getAddition5()))
            addDetailRow(getString(R.string.detail_addition, 5), contact.getAddition5());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);

        Intent i = getIntent();
        // This is the same extra key ContactListActivity uses when it opens this screen, and the
        // cast expects a ContactInfo under it.
        contact = (ContactInfo)i.getSerializableExtra("contact_extra");
        // Both views must be found before populateDetails runs: it appends rows to detailLayout,
        // and rootLayout anchors the permission snackbar.
        detailLayout = findViewById(R.id.detail_LinearLayout);
        rootLayout = findViewById(R.id.contactDetailRootLayout);

        populateDetails();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && requestCode == 0) {
            // Only a denial gets feedback, as a snackbar about the call permission.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.INSTANCE.showMultilineSnackbar(rootLayout, getString(R.string.call_permission_snackbar_text));
            }
        }
    }
}
