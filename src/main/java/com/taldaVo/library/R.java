package com.taldaVo.library;

    public final class R
    {
    }
