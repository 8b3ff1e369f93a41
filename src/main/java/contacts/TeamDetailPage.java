/*
 * Team detail presenter that inherits UserProfilePresenter unchanged and adds no members of its
 * own.
 */
package contacts;

import com.belrazo.mepsdk.profile.UserProfileContract;

public class TeamDetailPage extends UserProfileContract.UserProfilePresenter {
}
