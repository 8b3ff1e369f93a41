/*
 * Turns a device contact into a .vcf file in the app's temp directory and returns its path.
 * exportContactToFile first asks the contacts provider for the contact's own vCard export, parses
 * it with ez-vcard, shrinks a large first photo and writes it back out. If any step throws, it
 * falls back to buildVCardFile, which assembles a card from separate Data queries for name, photo,
 * organization, phones, emails and addresses. shareVCard writes a given card to the same temp
 * directory and opens it with a VIEW intent.
 */
package app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.parameter.VCardParameters;
import ezvcard.property.Address;
import ezvcard.property.FormattedName;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.Role;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import core.AppContext;

public class ContactVCardUtil {
    private static String logTag = "oc" + ".x";

    /**
     * Only the last path segment of fileName is kept, so "a/b.vcf" becomes the temp directory plus
     * "/b.vcf".
     */
    private static String tempFilePath(String fileName) {
        return AppContext.getTempDir() + File.separator + new File(fileName).getName();
    }

    /**
     * Returns null when the query yields no row; otherwise it returns a temp file path from either
     * the export path or the fallback. The uri must point at a row with a LOOKUP_KEY column.
     */
    public static String exportContactToFile(Context context, Uri uri) {
        String vcardFileName = null;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            // The lookup key selects the provider's vCard export for this one contact.
            Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
            AssetFileDescriptor assetFileDescriptor = null;
            FileInputStream fis = null;
            FileOutputStream outputStream = null;
            try {
                assetFileDescriptor = resolver.openAssetFileDescriptor(vcardUri, "r");
                fis = assetFileDescriptor.createInputStream();
                // A declared length of -1 makes the array allocation throw, which leads to the
                // fallback. The data is read until the buffer is full or the stream ends.
                byte[] buffer = new byte[(int) assetFileDescriptor.getDeclaredLength()];
                int offset = 0;
                int count;
                while (offset < buffer.length && (count = fis.read(buffer, offset, buffer.length - offset)) != -1) {
                    offset += count;
                }
                fis.close();
                // The bytes are decoded with the platform default charset, and only the offset
                // bytes actually read are used.
                String vcardString = new String(buffer, 0, offset);

                // A card with no formatted name, or an export that yields no card, throws below
                // and so ends in the fallback.
                VCard vcard = Ezvcard.parse(vcardString).first();
                // The file name comes from the formatted name, for example "Ann Lee" gives "<temp
                // dir>/Ann Lee.vcf".
                String vcardName = vcard.getFormattedName().getValue() + ".vcf";
                vcardFileName = tempFilePath(vcardName);

                List<Photo> photos = vcard.getPhotos();
                if (photos != null && !photos.isEmpty()) {
                    Photo photo = photos.get(0);
                    ImageType photoType = photo.getContentType();
                    byte[] photoData = photo.getData();
                    // BitmapFactory returns null for undecodable data, which throws on the next
                    // line and triggers the fallback.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                    // Scaling happens only when either side exceeds 360 pixels. A 720 x 300 photo
                    // is scaled, while 300 x 300 is written back unchanged.
                    if (bitmap.getWidth() > 360 || bitmap.getHeight() > 360) {
                        Bitmap scaledBitmap = BitmapLoader.scaleBitmap(bitmap, 360, 360);
                        byte[] scaledPhotoData = BitmapLoader.toByteArray(scaledBitmap);
                        // The scaled bytes replace the photo data but keep the original content
                        // type.
                        photo.setData(scaledPhotoData, photoType);
                        if (scaledBitmap != null) {
                            scaledBitmap.recycle();
                        }
                    }
                    // The original bitmap is recycled only after its scaled bytes have been taken.
                    bitmap.recycle();
                }

                // Passing false overwrites any earlier file of the same name.
                outputStream = new FileOutputStream(vcardFileName, false);
                vcard.write(outputStream);
                outputStream.close();

                Log.d(logTag, vcardString);
            } catch (Exception e) {
                e.printStackTrace();
                // The fallback reuses the same cursor, which is still on its first row, so the
                // cursor must stay open until after this branch.
                Log.e(logTag, "Upload contact error:", e);

                //Fallback
                vcardFileName = buildVCardFile(context, cursor);
            } finally {
                // These close calls also cover the early-exit paths where an exception skipped the
                // explicit close calls above.
                IOUtilsCompat.closeQuietly(assetFileDescriptor);
                IOUtilsCompat.closeQuietly(fis);
                IOUtilsCompat.closeQuietly(outputStream);
            }
        }

        // The cursor is closed only here, after both the main path and the fallback are done with
        // it.
        if (cursor != null) {
            cursor.close();
        }
        return vcardFileName;
    }

    /** Opens the card in the contacts viewer, which offers to save it. */
    public static void saveToContacts(Activity activity, VCard vCard) {
        shareVCard(activity, vCard);
    }

    /**
     * A null card does nothing. A card without a formatted name would throw when the file name is
     * built.
     */
    public static void shareVCard(Activity activity, VCard vCard) {
        if (vCard == null) {
            return;
        }

        String vcardFileName = vCard.getFormattedName().getValue() + ".vcf";
        String filename = tempFilePath(vcardFileName);
        File vcf = new File(filename);
        try {
            // A write failure is only printed, and the viewer intent is still started with
            // whatever file exists.
            vCard.write(vcf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FilePathUtils.getFileUri(activity, vcf), "text/x-vcard");
        // From Android N, the receiving app is granted read and write access to the file URI
        // through these flags. setFlags replaces any flags set earlier on the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        activity.startActivity(intent);
    }

    /**
     * 创建 Vcard 文件
     */
    public static String buildVCardFile(Context context, Cursor lookupCursor) {
        ContentResolver resolver = context.getContentResolver();

        int idIdx = 0;
        int nameIdx = 0;
        // When the cursor has no rows the indexes stay 0, and the reads below run against column
        // 0.
        if (lookupCursor.getCount() > 0) {
            idIdx = lookupCursor.getColumnIndex(ContactsContract.Data._ID);
            nameIdx = lookupCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        }

        VCard vcard = new VCard();

        // This contact id filters every Data query that follows.
        String id = lookupCursor.getString(idIdx);
        String nameData = lookupCursor.getString(nameIdx);

        StructuredName structuredName = new StructuredName();
        // The whole display name goes into the given-name field, and the same name also becomes
        // the formatted name.
        structuredName.setGiven(nameData);
        vcard.setStructuredName(structuredName);
        FormattedName formattedName = new FormattedName(nameData);
        vcard.addFormattedName(formattedName);

        String filename = nameData + ".vcf";
        String vcardFilePath = tempFilePath(filename);

        // add photo
        String[] PHOTO_BITMAP_PROJECTION = new String[]{
            ContactsContract.Contacts.Photo.PHOTO
        };
        // Only Data rows with the photo MIME type for this contact are returned. The id is bound
        // as a parameter.
        Cursor photoCursor = resolver.query(ContactsContract.Data.CONTENT_URI,
            PHOTO_BITMAP_PROJECTION,
            ContactsContract.Data.CONTACT_ID + "=?"
                + " AND "
                + ContactsContract.Contacts.Data.MIMETYPE
                + "='"
                + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                + "'", new String[]{String.valueOf(id)}, null);

        if (photoCursor != null) {
            if (photoCursor.getCount() > 0) {
                // Only the first photo row is used, and it is tagged as JPEG whatever its real
                // format.
                photoCursor.moveToFirst();
                final byte[] photoBytes = photoCursor.getBlob(photoCursor.getColumnIndex(ContactsContract.Contacts.Photo.PHOTO));
                vcard.addPhoto(new Photo(photoBytes, ImageType.JPEG));
            }
            photoCursor.close();
        }

        // add organization
        String organWhere = ContactsContract.Data.CONTACT_ID + " = ?"
            + " AND "
            + ContactsContract.Data.MIMETYPE + " = ?";
        String[] organWhereParams = new String[]{id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        Cursor organizationQuery = resolver.query(ContactsContract.Data.CONTENT_URI, null, organWhere, organWhereParams, null);
        // Only the first organization row is read. Its company goes into the Organization value
        // and its title becomes a Role.
        if (organizationQuery.moveToFirst()) {
            String company = organizationQuery.getString(organizationQuery.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
            String title = organizationQuery.getString(organizationQuery.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
            Organization organization = new Organization();

            organization.getValues().add(company);
            vcard.addOrganization(organization);
            vcard.addRole(new Role(title));
        }
        organizationQuery.close();

        // add telephone numbers
        Cursor phonesCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
        int phoneNumberIdx = 0;
        int phoneTypeIdx = 0;
        // Column indexes are looked up only when rows exist; the loop below runs zero times
        // otherwise.
        if (phonesCursor.getCount() > 0) {
            phoneNumberIdx = phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            phoneTypeIdx = phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
        }
        while (phonesCursor.moveToNext()) {
            String number = phonesCursor.getString(phoneNumberIdx);
            int type = phonesCursor.getInt(phoneTypeIdx);
            // Phone types other than home, mobile and work are written as CELL.
            TelephoneType telType = TelephoneType.CELL;
            switch (type) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    telType = TelephoneType.HOME;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    telType = TelephoneType.CELL;
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    telType = TelephoneType.WORK;
                    break;
            }

            VCardParameters telParams = new VCardParameters();
            // The vCard TYPE parameter carries the mapped type's text value.
            telParams.setType(telType.getValue());
            Telephone telephone = new Telephone(number);
            telephone.setParameters(telParams);
            vcard.addTelephoneNumber(telephone);
        }
        phonesCursor.close();

        // add email
        Cursor emailCursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);

        int emailIdx = 0;
        int emailTypeIdx = 0;
        if (emailCursor.getCount() > 0) {
            emailIdx = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            emailTypeIdx = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
        }

        while (emailCursor.moveToNext()) {
            String email = emailCursor.getString(emailIdx);
            int type = emailCursor.getInt(emailTypeIdx);
            // Email types other than home and work are written as WORK.
            EmailType emailType = EmailType.WORK;
            switch (type) {
                case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                    emailType = EmailType.HOME;
                    break;
                case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                    emailType = EmailType.WORK;
                    break;
            }
            vcard.addEmail(email, emailType);
        }
        emailCursor.close();

        // add address
        Cursor addressCursor = resolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
            ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + id, null, null);

        int addrDataIdx = 0;
        int addrTypeIdx = 0;
        if (addressCursor.getCount() > 0) {
            addrDataIdx = addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
            addrTypeIdx = addressCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
        }

        while (addressCursor.moveToNext()) {
            String addressData = addressCursor.getString(addrDataIdx);
            int type = addressCursor.getInt(addrTypeIdx);
            // Address types other than home and work are written as WORK.
            AddressType addrType = AddressType.WORK;
            switch (type) {
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                    addrType = AddressType.HOME;
                    break;
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                    addrType = AddressType.WORK;
                    break;
            }
            VCardParameters addrParams = new VCardParameters();
            addrParams.setType(addrType.getValue());

            Address address = new Address();
            address.setParameters(addrParams);
            // The whole formatted address is stored in the street field rather than being split
            // into parts.
            address.setStreetAddress(addressData);

            vcard.addAddress(address);
        }
        addressCursor.close();

        // On a write failure the exception is only printed, and the path is still returned.
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(vcardFilePath, false);
            vcard.write(outputStream);
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return vcardFilePath;
    }
}
