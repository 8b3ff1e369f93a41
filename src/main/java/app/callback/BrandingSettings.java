package app.callback;

import com.belrazo.binder.model.entity.EntityBase;

/**
 * Branding API.
 * <p>
 * This API provides an interface to fetch branding configuration
 * for the current organization.
 *
 * </p>
 */
public interface BrandingSettings {
  /**
   * Retrieves an integer property.
   *
   * @param key  the property key
   * @param defaultValue  the default value.
   * @return  int  the int value of the property or defaultValue.
   **/
  int getIntProperty(String key, int defaultValue);

  /**
   * The load methods report through the listener; the matching get...Path methods return the value
   * directly.
   */
  void loadMainColorRectangleLogo(EntityBase.PropertyListener listener);

  String getCoverPath();

  /**
   * Drops cached properties, so the next read takes a fresh snapshot.
   */
  void cleanup();

  String getMainWhiteSquareLogoPath();



  /**
   * Retrieves the binder cover path property and reports it through the listener.
   */
  void uploadCoverImage(EntityBase.PropertyListener listener);


  void loadMainColorRectangleLeftLogo(EntityBase.PropertyListener listener);
  void loadMainWhiteSquareLogo(EntityBase.PropertyListener listener);

  void loadMainWhiteRectangleLogo(EntityBase.PropertyListener listener);

  String getMainWhiteRectangleLogoPath();




  /**
   * Determine whether the organization hides the default logo.
   */
  boolean isDefaultLogoHidden();


  /**
   * Retrieves a string property.
   *
   * @param key the property key
   * @param defaultValue the default value.
   * @return  the value of the property or defaultValue.
   *
   **/
  String getString(String key, String defaultValue);


  String getMainColorRectangleLeftLogoPath();

  void loadMainColorSquareLogo(EntityBase.PropertyListener listener);

  String getRecordWaterMarkPath();


  String getWhitePoweredByLogoPath();

  String getMainColorSquareLogoPath();

  void loadWhitePoweredByLogo(EntityBase.PropertyListener listener);
}
