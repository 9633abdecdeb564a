package ru.dalvalio.android.dev;

import ru.dalvalio.android4.base.BaseGCMIntentService;

/**
 * Same empty subclass as in ru.dalvalio.android; all behavior is inherited from
 * BaseGCMIntentService.
 */
public class GCMIntentService extends BaseGCMIntentService {
}
