/*
 * Empty subclass; all its behavior comes from BaseGCMIntentService.
 */
package ru.dalvalio.android;

import ru.dalvalio.android4.base.BaseGCMIntentService;

public class GCMIntentService extends BaseGCMIntentService {
}
