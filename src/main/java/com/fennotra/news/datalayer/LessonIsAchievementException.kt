/*
 * Exception with a fixed message, for a track that has no lessons because its unit is at the
 * achievement test.
 */
package com.fennotra.news.datalayer

class LessonIsAchievementException : Exception("The track has no lessons: its unit is at the achievement test")
